/*
 * Root layout that fills the R.id.newAdContainer view with one ad at a time, sized by the screen
 * width in dp: 728x90 from 768 dp, 468x60 from 508 dp, and 320x50 below that. loadBannerAd removes
 * the current ad and builds either a Google AdView or a MoPubView, depending on the
 * mediationEngine setting. The load callbacks may swap the banner for a clickable house ad, and
 * showHouseAd schedules loadBannerAd again through refreshTimer. onSizeChanged reloads the banner
 * when the width changes and drives the controller's fullscreen mode when the height changes.
 */
package com.renrino.appviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renrino.appviewer.controller.BrowserViewController;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.remote.DelayTimer;
import com.renrino.vpn.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Random;

public class MainLayout extends RelativeLayout
{
	/**
	 * Pending reload of a banner after a house ad. It is cancelled when a new house ad is shown or
	 * when removeAd removes a house ad.
	 */
	private DelayTimer refreshTimer;
	BrowserViewController controller;
	/**
	 * The ad view currently in the container: an AdView, a MoPubView, or a plain View for the
	 * house ad. It is null after removeAd.
	 */
	public View adView;
	Random random = new Random();
	
	public MainLayout(Context context)
	{
		super(context);
	}

	public MainLayout(Context context, AttributeSet attr)
	{
		super(context, attr);
	}
	
	public MainLayout(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
	}
	
	/**
	 * Adds the house image at index 0 of the container, centred, at the size picked from the
	 * width. Clicking it asks the settings controller for the upgrade or purchase screen.
	 */
	final void showHouseAd()
	{
		CommonUtils.logDebug("Showing house ad");
		
		float density = getContext().getResources().getDisplayMetrics().density;
		float dp = CommonUtils.scaleDown(getWidth(), density);
		int imgHeight;
		int imgWidth;
		
		RelativeLayout container = (RelativeLayout)findViewById(R.id.newAdContainer);
		adView = new View(getContext());
		
		adView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonUtils.logDebug("House Ads Clicked.");
				controller.settingsController.showUpgradeOrPurchase(false, "HouseAd");
			}
		});
		
		if (dp >= 768)
		{
			adView.setBackgroundResource(R.drawable.housead_red728x90);
			imgWidth = 728;
			imgHeight = 90;
		}
		else if (dp >= 508)
		{
			adView.setBackgroundResource(R.drawable.housead_red468x60);
			imgWidth = 468;
			imgHeight = 60;
		}
		else
		{
			adView.setBackgroundResource(R.drawable.housead_red320x50);
			imgWidth = 320;
			imgHeight = 50;
		}

		// Sizes are given in dp and turned into pixels: 468x60 at density 2.0 becomes 936x120 px.
		LayoutParams params = new LayoutParams((int)(imgWidth * density), (int)(imgHeight * density));
		
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		adView.setLayoutParams(params);	
		
		CommonUtils.trackEvent(CommonUtils.EventCategory.UI, CommonUtils.EventAction.ShowAd, "ShowHouseAd");
		container.addView(adView, 0);
		container.setVisibility(VISIBLE);
		
		// Any earlier timer is cancelled first, so only one reload is pending.
		if(refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
				
		// Try a banner ad again after 60 seconds
		refreshTimer = new DelayTimer(getHandler(), 60d, false, new Runnable() {
			
			@Override
			public void run() {
				loadBannerAd();
			}
		});
		
		refreshTimer.start();
	}
	
	/**
	 * removeAd runs first, so the previous ad and its listener are torn down before a new one is
	 * added. Nothing is added while the container is hidden. The width cutoffs match showHouseAd,
	 * so the banner and the house ad fill the same slot.
	 */
	public void loadBannerAd()
	{
		RelativeLayout container = (RelativeLayout)findViewById(R.id.newAdContainer);
		container.setBackgroundColor(Color.BLACK);
		
		removeAd();
		
		if (container.getVisibility() == VISIBLE)
		{	
			float density = getContext().getResources().getDisplayMetrics().density;
			float dp = CommonUtils.scaleDown(getWidth(), density);
			
			// A value of 0, which is also the default, selects the Google AdView; any other value
			// selects MoPub.
			int adTypeId = CommonUtils.getIntSetting(CommonUtils.SettingNames.mediationEngine, 0);
			if(adTypeId == 0)
			{
				adView = new AdView(getContext());
			}
			else
			{
				adView = new MoPubView(getContext());
			}
			
			adView.setBackgroundColor(Color.BLACK);
			
			density = getResources().getDisplayMetrics().density;
			dp = CommonUtils.scaleDown(getWidth(), density);
			
			double imgWidth = 320;
			double imgHeight = 50;
			
			if (dp >= 768)
			{
				imgWidth = 728;
				imgHeight = 90;
			}
			else if (dp >= 508)
			{
				imgWidth = 468;
				imgHeight = 60;
			}
			
			LayoutParams params = new LayoutParams((int)(imgWidth * density), (int)(imgHeight * density));
			
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			adView.setLayoutParams(params);	
			
			container.addView(adView, 0);
					
			// Each width range gets its matching ad size and its own ad unit ID.
			if(adView instanceof AdView)
			{
				if (dp >= 768)
				{
					CommonUtils.logDebug(getClass().getName() + " - AdView: " + "Ad using IAB_LEADERBOARD");
					((AdView) adView).setAdSize(AdSize.LEADERBOARD);
					((AdView) adView).setAdUnitId("YOUR_ADMOB_LEADERBOARD_AD_UNIT_ID");
				}
				else if (dp >= 508)
				{
					CommonUtils.logDebug(getClass().getName() + " - AdView: " + "Ad using IAB_BANNER");
					((AdView) adView).setAdSize(AdSize.FULL_BANNER);
					((AdView) adView).setAdUnitId("YOUR_ADMOB_FULL_BANNER_AD_UNIT_ID");
				}
				else
				{
					CommonUtils.logDebug(getClass().getName() + " - AdView: " + "Ad using BANNER");
					((AdView) adView).setAdSize(AdSize.BANNER);
					((AdView) adView).setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
				}
				
				((AdView) adView).setAdListener(new AdListener()
				{
					@Override
					public void onAdFailedToLoad(int errorCode)
					{
						CommonUtils.logDebug(getClass().getName() + " - Failed to receive ad" + " (" + errorCode + ")");
						
						// When CommonUtils.isExpired() is false, the failed banner is removed and
						// the slot stays empty. Otherwise the house ad takes its place, which also
						// schedules the next banner attempt.
						if (!CommonUtils.isExpired())
						{
							removeAd();
						}
						else
						{
							removeAd();
							showHouseAd();
						}
					}
					
					@Override
					public void onAdLoaded()
					{
						// nextInt(100) gives 0 to 99, so houseAdPercent is the percent of loads that
						// show the house ad instead.
						int house = random.nextInt(100);
						
						CommonUtils.logDebug("House Ad Random:"+ house + " House Ad Show percent:"+ controller.houseAdPercent);
						
						// When isExpired() is false, even a loaded banner is removed. Otherwise it
						// stays unless the roll picks the house ad: with houseAdPercent 20, the 20
						// rolls from 0 to 19 swap it out.
						if (!CommonUtils.isExpired())
						{
							removeAd();
						}
						else
						{
							if(house < controller.houseAdPercent)
							{
								removeAd();
								showHouseAd();
							}
						}
						
						CommonUtils.trackEvent(CommonUtils.EventCategory.UI, CommonUtils.EventAction.ShowAd, "ShowBannerAd");
					}
					
					@Override
					public void onAdOpened()
					{
						CommonUtils.trackEvent(CommonUtils.EventCategory.UI, CommonUtils.EventAction.ShowAd, "BannerClicked");
					}
				});
				
				AdRequest adRequest = new AdRequest.Builder().build();
				((AdView) adView).loadAd(adRequest);
			}
			else if(adView instanceof MoPubView)
			{
				if (dp >= 768)
				{					
					((MoPubView) adView).setAdUnitId("YOUR_MOPUB_LEADERBOARD_AD_UNIT_ID");
				}
				else if (dp >= 508)
				{
					((MoPubView) adView).setAdUnitId("YOUR_MOPUB_FULL_BANNER_AD_UNIT_ID");
				}
				else
				{	
					((MoPubView) adView).setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");	
				}				
				
				((MoPubView) adView).setBannerAdListener(new MoPubView.BannerAdListener()
				{
					@Override
	                public void onBannerLoaded(MoPubView banner) {	                    
						// Same rules as the Google onAdLoaded callback.
						int house = random.nextInt(100);
						
						CommonUtils.logDebug("House Ad Random:"+ house + " House Ad Show percent:"+ controller.houseAdPercent);
						
						if (!CommonUtils.isExpired())
						{
							removeAd();
						}
						else
						{
							if(house < controller.houseAdPercent)
							{
								removeAd();
								showHouseAd();
							}
						}
	                    
	                    CommonUtils.trackEvent(CommonUtils.EventCategory.UI, CommonUtils.EventAction.ShowAd, "ShowBannerAd");
	                }

					@Override
					public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {	                    
						CommonUtils.logDebug(getClass().getName() + " - Failed to receive ad" + " (" + errorCode.name() + ")");	                    
	                    
						// Same rules as the Google onAdFailedToLoad callback.
						if (!CommonUtils.isExpired())
						{
							removeAd();
						}
						else
						{
							removeAd();
							showHouseAd();
						}
					}

					@Override
					public void onBannerClicked(MoPubView banner) {	                    
						CommonUtils.trackEvent(CommonUtils.EventCategory.UI, CommonUtils.EventAction.ShowAd, "BannerClick");	                    
					}

					@Override
					public void onBannerCollapsed(MoPubView banner) {
					}

					@Override
					public void onBannerExpanded(MoPubView banner) {						
					}
				});				
				
				((MoPubView) adView).loadAd();
			}
		}
	}
	
	public void setController(BrowserViewController controller)
	{
		this.controller = controller;
	}
	
	/**
	 * Clears the listener on an SDK banner before destroying it, so no later callback acts on the
	 * removed view. For a house ad it cancels the reload timer instead. It does nothing when
	 * adView is null.
	 */
	public void removeAd()
	{
		if(adView != null)
		{
			RelativeLayout container = (RelativeLayout)findViewById(R.id.newAdContainer);
			container.removeView(adView);
			
			if(adView instanceof AdView)
			{
				((AdView) adView).setAdListener(null);
                ((AdView) adView).destroy();
			}
			else if(adView instanceof MoPubView)
			{
				((MoPubView) adView).setBannerAdListener(null);
				((MoPubView) adView).destroy();
			}
			else
			{
				// Cancelling here stops a removed house ad from reloading a banner later.
				if(refreshTimer != null)
				{
					refreshTimer.cancel();
					refreshTimer = null;
				}
			}
			
			adView = null;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w,h,oldw,oldh);
		// Set when the short-height branch has already removed the ads, so they are not removed
		// and refreshed a second time.
		boolean resized = false;
		
		if (!isInEditMode())
		{
			if(oldw != w)
			{
				// Only call if the width changed. We don't want to react to the appearing/disappearing keyboard.
				loadBannerAd();
			}
		
			// Height changes are ignored while the URL field has focus or when no controller is
			// set.
			if(h != oldh && controller != null && !controller.urlText.hasFocus())
			{
				CommonUtils.logDebug("URLTextField: checkifkeyboardShow");
				// Below 200 dp of height enterFullscreen hides the toolbar and all ads are removed;
				// wasTopbarHidden keeps the prior hidden state, so exitFullscreen shows the toolbar again
				// only if it was shown before.
				if (getHeight() <  200 * controller.density)
				{
					controller.wasTopbarHidden = controller.isTopbarHidden;
					controller.enterFullscreen();
					controller.removeBannerAds();
					controller.removeHouseAds();
					resized = true;
					CommonUtils.logDebug("Keyboard shown in small screen - switch to full screen mode");
				}
				else
				{
					if(!controller.wasTopbarHidden)
					{
						controller.exitFullscreen(false);
					}
				}
			}
		
			// For other size changes, the banner and house ads are removed and the controller
			// refreshes its flash ads.
			if(!resized && controller != null)
			{
				controller.removeBannerAds();
				controller.removeHouseAds();
				controller.updateFlashAds();
			}
		}
	}
}
