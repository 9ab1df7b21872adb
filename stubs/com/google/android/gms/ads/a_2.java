package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad listener under its short (obfuscated) name, as the
 * interstitial and AdView.a(a_2) take it; it is the same listener as {@link AdListener}.
 */
public abstract class a_2 extends AdListener
{
}
