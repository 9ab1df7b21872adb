package com.mopub.mobileads;

/**
 * Stand-in for MoPub's banner load errors: the one the stand-in banner can give.
 */
public enum MoPubErrorCode
{
	MISSING_AD_UNIT_ID
}
