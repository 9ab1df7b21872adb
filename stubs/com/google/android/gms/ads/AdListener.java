package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad listener: the callbacks a banner or interstitial
 * answers its loads with. Each does nothing unless overridden.
 */
public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}

	public void onAdOpened()
	{
	}
}
