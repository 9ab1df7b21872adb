package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's banner sizes, in dp.
 */
public final class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);

	final int width;
	final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
