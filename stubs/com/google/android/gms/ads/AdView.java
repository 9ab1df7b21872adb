package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK's banner view. No ad network is reached: a load is
 * answered on the main thread through the listener, and a loaded banner is a plain placeholder
 * that reads "Ad". A request without ad unit id or size fails with
 * {@link AdRequest#ERROR_CODE_INVALID_REQUEST}. A tap on a loaded banner opens it (onAdOpened).
 */
public class AdView extends TextView
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (adListener != null && getText().length() > 0)
				{
					adListener.onAdOpened();
				}
			}
		});
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request)
	{
		// Without an ad unit id or size, the load fails through the listener here; the SDK's
		// loadAd throws IllegalStateException instead.
		final boolean valid = adUnitId != null && adSize != null;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (valid)
				{
					setBackgroundColor(Color.DKGRAY);
					setText("Ad " + adSize.width + "x" + adSize.height);
				}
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

	/** Drops the pending answers and the listener. */
	public void destroy()
	{
		handler.removeCallbacksAndMessages(null);
		adListener = null;
	}
}
