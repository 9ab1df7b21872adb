package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * Dismiss button on the invalid homepage notice; the dialog closes itself, so there is nothing
 * else to do.
 */
class BrowserSettingsController$19$1 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController$19 homepageListener;

    BrowserSettingsController$19$1(BrowserSettingsController$19 homepageListener) {
        this.homepageListener = homepageListener;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
