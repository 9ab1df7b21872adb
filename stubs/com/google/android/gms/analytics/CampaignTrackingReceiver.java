package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' install referrer receiver: the campaign ("referrer" extra) of an
 * install is kept as a hit in {@link Tracker#hits}, sent nowhere.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null)
		{
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("t", "campaign");
			hit.put("referrer", referrer);
			Tracker.hits.add(hit);
		}
	}
}
