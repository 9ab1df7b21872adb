package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

class InterstitialAd$a extends BroadcastReceiver
{

	final InterstitialAd a;

	InterstitialAd$a(InterstitialAd interstitialAd)
	{
		a = interstitialAd;
	}

	public void a()
	{
		IntentFilter intentfilter = new IntentFilter();
		// Each action ends with this ad's unique id, so the receiver gets only broadcasts for its
		// own interstitial and not for others in the same app.
		intentfilter.addAction("com.facebook.ads.interstitial.displayed:" + a.uniqueId);
		intentfilter.addAction("com.facebook.ads.interstitial.dismissed:" + a.uniqueId);
		intentfilter.addAction("com.facebook.ads.interstitial.clicked:" + a.uniqueId);
		intentfilter.addAction("com.facebook.ads.interstitial.impression.logged:" + a.uniqueId);
		// Registration goes through the in-process local broadcast manager, so these events never
		// leave the app.
		LocalBroadcastManager.getInstance(a.context).registerReceiver(this, intentfilter);
	}

	public void b()
	{
		try
		{
			LocalBroadcastManager.getInstance(a.context).unregisterReceiver(this);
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
		String s = intent.getAction().split(":")[0];
		// With no ad listener, only impression-logged events go on, and those need the impression
		// listener.
		if (a.adListener != null || s.equals("com.facebook.ads.interstitial.impression.logged"))
		{
			if ("com.facebook.ads.interstitial.clicked".equals(s))
			{
				a.adListener.onAdClicked(a);
			} else
			if ("com.facebook.ads.interstitial.dismissed".equals(s))
			{
				a.adListener.onInterstitialDismissed(a);
			} else
			if ("com.facebook.ads.interstitial.displayed".equals(s))
			{
				a.adListener.onInterstitialDisplayed(a);
			} else
			if ("com.facebook.ads.interstitial.impression.logged".equals(s) && a.impListener != null)
			{
				a.impListener.onLoggingImpression(a);
			}
		}
	}
}
