package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network interstitial's listener: the ad's events.
 */
public interface InterstitialAdListener
{
	void onAdClicked(InterstitialAd ad);

	void onInterstitialDisplayed(InterstitialAd ad);

	void onInterstitialDismissed(InterstitialAd ad);
}
