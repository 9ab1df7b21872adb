package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the Google Mobile Ads SDK's interstitial ad. No ad network is reached: each load is
 * answered on the main thread through the listener, failing with
 * AdRequest.ERROR_CODE_INVALID_REQUEST when no ad unit id was set.
 */
public final class InterstitialAd
{
	private final Handler handler;
	private AdListener adListener;
	private String adUnitId;

	public InterstitialAd(Context context)
	{
		handler = new Handler(context.getMainLooper());
	}

	/** Sets the ad unit id. */
	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	/** Sets the listener that answers the loads. */
	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	/** Loads an interstitial. */
	public void loadAd(AdRequest request)
	{
		// With no id the SDK throws IllegalStateException; here the load fails.
		final boolean valid = adUnitId != null;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (adListener == null)
				{
					return;
				}
				if (valid)
				{
					adListener.onAdLoaded();
				}
				else
				{
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				}
			}
		});
	}
}
