package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request builder under its short (obfuscated) name.
 */
public final class c
{
	private String contentUrl;

	/** Sets the URL of the page the ad is shown beside. */
	public c c(String contentUrl)
	{
		this.contentUrl = contentUrl;
		return this;
	}

	/** Builds the request. */
	public b a()
	{
		return new b(contentUrl);
	}
}
