package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the Google Analytics entry point under its short (obfuscated) name: one per process,
 * making the trackers (n) that keep their hits in memory.
 */
public class c
{
	private static c instance;

	private c()
	{
	}

	/** Gives the one instance. */
	public static synchronized c a(Context context)
	{
		if (instance == null)
		{
			instance = new c();
		}
		return instance;
	}

	/** Makes a tracker for the tracking id. */
	public n a(String trackingId)
	{
		return new n(trackingId);
	}

	/**
	 * The real SDK reports the application's activities from here; the stand-in reports only the
	 * hits it is sent.
	 */
	public void a(Application application)
	{
	}
}
