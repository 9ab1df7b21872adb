package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for MoPub's banner view. No ad network is reached: a load is answered on the main
 * thread through the listener, and a loaded banner is a plain placeholder that reads "Ad". A load
 * without an ad unit id fails with {@link MoPubErrorCode#MISSING_AD_UNIT_ID}. A tap on a loaded
 * banner is reported as a click.
 */
public class MoPubView extends TextView
{
	public interface BannerAdListener
	{
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BannerAdListener listener;
	private String adUnitId;

	public MoPubView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null && getText().length() > 0)
				{
					listener.onBannerClicked(MoPubView.this);
				}
			}
		});
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		final boolean valid = adUnitId != null;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (valid)
				{
					setBackgroundColor(Color.DKGRAY);
					setText("Ad");
				}
				if (listener == null)
				{
					return;
				}
				if (valid)
				{
					listener.onBannerLoaded(MoPubView.this);
				}
				else
				{
					listener.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
				}
			}
		});
	}

	/** Drops the pending answers and the listener. */
	public void destroy()
	{
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
}
