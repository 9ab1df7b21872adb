package com.millennialmedia.android;

import android.content.Context;

/**
 * Stand-in for the Millennial Media ad SDK's entry point. No ad network is reached, so setting it
 * up has nothing to do.
 */
public final class MMSDK
{
	private MMSDK()
	{
	}

	public static void initialize(Context context)
	{
	}
}
