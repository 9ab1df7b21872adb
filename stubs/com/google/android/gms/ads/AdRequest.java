package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request: what a load asks for (here only the page
 * the ad is shown beside). The stand-in's ads are answered on this machine and never fetched.
 */
public class AdRequest
{
	final String contentUrl;

	AdRequest(String contentUrl)
	{
		this.contentUrl = contentUrl;
	}

	public static final class Builder
	{
		public AdRequest build()
		{
			return new AdRequest(null);
		}
	}
}
