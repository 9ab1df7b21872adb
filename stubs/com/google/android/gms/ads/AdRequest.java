package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request: what a load asks for (here only the page
 * the ad is shown beside). The stand-in's ads are answered on this machine and never fetched.
 */
public class AdRequest
{
	/** The test device id of an emulator. */
	public static final String DEVICE_ID_EMULATOR = "emulator";
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	final String contentUrl;

	AdRequest(String contentUrl)
	{
		this.contentUrl = contentUrl;
	}

	public static final class Builder
	{
		private String contentUrl;

		/** Sets the URL of the page the ad is shown beside. */
		public Builder setContentUrl(String contentUrl)
		{
			this.contentUrl = contentUrl;
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(contentUrl);
		}
	}
}
