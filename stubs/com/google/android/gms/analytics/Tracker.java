package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker. Nothing is sent anywhere: each hit, with the tracking
 * id as "tid", is kept in {@link #hits} for the run to read.
 */
public class Tracker
{
	/** Every hit sent by any tracker, oldest first. */
	public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final String trackingId;
	// The three reporting switches of the real tracker; the stand-in keeps them and reports nothing
	// by itself.
	boolean autoActivityTracking;
	boolean exceptionReporting;
	boolean advertisingIdCollection;

	Tracker(String trackingId)
	{
		this.trackingId = trackingId;
	}

	public void enableAutoActivityTracking(boolean enabled)
	{
		autoActivityTracking = enabled;
	}

	public void enableExceptionReporting(boolean enabled)
	{
		exceptionReporting = enabled;
	}

	public void enableAdvertisingIdCollection(boolean enabled)
	{
		advertisingIdCollection = enabled;
	}

	/** Sends a hit. */
	public void send(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(params);
		// The SDK uses "&tid"; this stub uses a bare "tid".
		hit.put("tid", trackingId);
		hits.add(hit);
	}
}
