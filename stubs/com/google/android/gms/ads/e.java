package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the Google Mobile Ads SDK's interstitial ad under its short (obfuscated) name. No
 * ad network is reached: each load is answered on the main thread through the listener, failing
 * with AdView.ERROR_CODE_INVALID_REQUEST when no ad unit id was set.
 */
public final class e
{
	private final Handler handler;
	private a_2 adListener;
	private String adUnitId;

	public e(Context context)
	{
		handler = new Handler(context.getMainLooper());
	}

	/** Sets the ad unit id. */
	public void a(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	/** Sets the listener that answers the loads. */
	public void a(a_2 adListener)
	{
		this.adListener = adListener;
	}

	/** Loads an interstitial. */
	public void a(b request)
	{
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
					adListener.onAdFailedToLoad(AdView.ERROR_CODE_INVALID_REQUEST);
				}
			}
		});
	}
}
