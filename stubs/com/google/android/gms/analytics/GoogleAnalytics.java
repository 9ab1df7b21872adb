package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the Google Analytics entry point: one per process, making the trackers that keep
 * their hits in memory.
 */
public class GoogleAnalytics
{
	private static GoogleAnalytics instance;

	private GoogleAnalytics()
	{
	}

	/** Gives the one instance. */
	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** Makes a tracker for the tracking id. */
	public Tracker newTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}

	/**
	 * The real SDK reports the application's activities from here; the stand-in reports only the
	 * hits it is sent.
	 */
	public void enableAutoActivityReports(Application application)
	{
	}
}
