package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network's impression listener: told when an ad's impression
 * is logged.
 */
public interface ImpressionListener
{
	void onLoggingImpression(InterstitialAd ad);
}
