package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Facebook Audience Network interstitial ad, holding what its event receiver
 * (InterstitialAd$a, which takes the ad's events from local broadcasts ending in its unique id)
 * reads. No ad network is reached.
 */
public class InterstitialAd
{
	final String uniqueId = UUID.randomUUID().toString();
	final Context context;
	InterstitialAdListener adListener;
	ImpressionListener impListener;

	public InterstitialAd(Context context)
	{
		this.context = context;
	}
}
