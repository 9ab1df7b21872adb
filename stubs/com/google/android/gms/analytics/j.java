package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' screen view hit builder under its short (obfuscated) name; the
 * app sends it to carry a user dimension.
 */
public class j extends HitBuilder<j>
{
	public j()
	{
		super("screenview");
	}
}
