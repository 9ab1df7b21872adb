package com.renrino.appviewer.controller;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieSyncManager;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.StoreTypes;
import com.renrino.remote.AVInterop;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.android.MMSDK;

import java.util.HashMap;

/**
 * Main application class that sets up {@link AVInterop}, the cookie
 * manager, the ad SDK and the analytics tracker.
 * 
 */
public class MainApp extends Application {

	public static MainApp instance;

	/**
	 * Enum specifying which {@link Tracker} trackers should be loaded.
	 * at this time there is only one
	 */
	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * HashMap holding references of {@link Tracker}. 
	 * @see #getTracker(TrackerName)
	 */
	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Get the respective Google Analytics {@link Tracker} which is used to track data
	 * on the users usage within the application
	 * @param trackerName
	 * @return
	 */
	public synchronized Tracker getTracker(TrackerName trackerName) {
		// Trackers are built lazily, once per name, and then cached. Because the method is
		// synchronized, two concurrent callers cannot build a duplicate for the same name.
		if (!trackers.containsKey(trackerName)) {
			Tracker t = GoogleAnalytics.getInstance((Context) this).newTracker(
					"UA-00000000-0");
			// This extra flag is set only for the Google Play store type. The other two calls
			// below apply to every store type.
			if (CommonUtils.getStoreType() == StoreTypes.GOOGLEPLAY) {
				t.enableAdvertisingIdCollection(true);
			}
			t.enableExceptionReporting(true);
			t.enableAutoActivityTracking(true);
			trackers.put(trackerName, t);
		}
		return trackers.get(trackerName);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static reference is null until the platform calls onCreate.
		instance = this;
		AVInterop.setup(this);
		CookieSyncManager.createInstance(this);
		MMSDK.initialize(this);
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance((Context) this);
		googleAnalytics.enableAutoActivityReports(this);
		// This fills the cache early, so later getTracker calls return this same instance.
		getTracker(TrackerName.APP_TRACKER); // Create the application's GA reference
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
