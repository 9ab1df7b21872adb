package com.millennialmedia.android;

import android.content.Context;

/**
 * Stand-in for the Millennial Media ad SDK's entry point. No ad network is reached; the stand-in
 * only keeps the application context it was set up with.
 */
public final class MMSDK
{
	static Context context;

	private MMSDK()
	{
	}

	public static void initialize(Context context)
	{
		MMSDK.context = context.getApplicationContext();
	}
}
