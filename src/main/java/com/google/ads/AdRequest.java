package com.google.ads;

import com.google.android.gms.ads.b;

@Deprecated
public final class AdRequest {
    public static final String LOGTAG = "Ads";
    /**
     * The emulator test id is taken from the value of b.a.
     */
    public static final String TEST_EMULATOR = b.a;
    public static final String VERSION = "0.0.0";

    private AdRequest() {}
}
