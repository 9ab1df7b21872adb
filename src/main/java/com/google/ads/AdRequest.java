package com.google.ads;

@Deprecated
public final class AdRequest {
    public static final String LOGTAG = "Ads";
    /**
     * The emulator test id is taken from the value of com.google.android.gms.ads.AdRequest.DEVICE_ID_EMULATOR.
     */
    public static final String TEST_EMULATOR = com.google.android.gms.ads.AdRequest.DEVICE_ID_EMULATOR;
    public static final String VERSION = "0.0.0";

    private AdRequest() {}
}
