package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Stand-in for the Facebook Audience Network interstitial ad, holding what its event receiver
 * (InterstitialAdBroadcastReceiver, which takes the ad's events from local broadcasts ending in its
 * unique id) reads. No ad network is reached.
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

	static class InterstitialAdBroadcastReceiver extends BroadcastReceiver
	{

		final InterstitialAd ad;

		InterstitialAdBroadcastReceiver(InterstitialAd interstitialAd)
		{
			ad = interstitialAd;
		}

		public void register()
		{
			IntentFilter intentfilter = new IntentFilter();
			// Each action ends with this ad's unique id, so the receiver gets only broadcasts for its
			// own interstitial and not for others in the same app.
			intentfilter.addAction("com.facebook.ads.interstitial.displayed:" + ad.uniqueId);
			intentfilter.addAction("com.facebook.ads.interstitial.dismissed:" + ad.uniqueId);
			intentfilter.addAction("com.facebook.ads.interstitial.clicked:" + ad.uniqueId);
			intentfilter.addAction("com.facebook.ads.interstitial.impression.logged:" + ad.uniqueId);
			// Registration goes through the in-process local broadcast manager, so these events never
			// leave the app.
			LocalBroadcastManager.getInstance(ad.context).registerReceiver(this, intentfilter);
		}

		public void unregister()
		{
			try
			{
				LocalBroadcastManager.getInstance(ad.context).unregisterReceiver(this);
			}
			catch (Exception exception)
			{
				// Any failure while unregistering is ignored, so calling this is harmless even if
				// registration did not succeed.
				return;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The action carries the ad's unique id after a colon
			String action = intent.getAction().split(":")[0];
			// With no ad listener, only impression-logged events go on, and those need the impression
			// listener.
			if (ad.adListener != null || action.equals("com.facebook.ads.interstitial.impression.logged"))
			{
				if ("com.facebook.ads.interstitial.clicked".equals(action))
				{
					ad.adListener.onAdClicked(ad);
				} else
				if ("com.facebook.ads.interstitial.dismissed".equals(action))
				{
					ad.adListener.onInterstitialDismissed(ad);
				} else
				if ("com.facebook.ads.interstitial.displayed".equals(action))
				{
					ad.adListener.onInterstitialDisplayed(ad);
				} else
				if ("com.facebook.ads.interstitial.impression.logged".equals(action) && ad.impListener != null)
				{
					ad.impListener.onLoggingImpression(ad);
				}
			}
		}
	}
}
