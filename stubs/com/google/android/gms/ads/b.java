package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request under its short (obfuscated) name, as the
 * interstitial loads it and com.google.ads.AdRequest reads its emulator test id.
 */
public final class b extends AdRequest
{
	/** The test device id of an emulator. */
	public static final String a = "emulator";

	b(String contentUrl)
	{
		super(contentUrl);
	}
}
