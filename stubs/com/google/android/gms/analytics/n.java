package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker under its short (obfuscated) name. Nothing is sent
 * anywhere: each hit, with the tracking id as "tid", is kept in {@link #hits} for the run to read.
 */
public class n
{
	/** Every hit sent by any tracker, oldest first. */
	public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final String trackingId;
	// The three reporting switches of the real tracker; the stand-in keeps them and reports nothing
	// by itself.
	boolean a;
	boolean b;
	boolean c;

	n(String trackingId)
	{
		this.trackingId = trackingId;
	}

	public void a(boolean enabled)
	{
		a = enabled;
	}

	public void b(boolean enabled)
	{
		b = enabled;
	}

	public void c(boolean enabled)
	{
		c = enabled;
	}

	/** Sends a hit. */
	public void a(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("tid", trackingId);
		hits.add(hit);
	}
}
