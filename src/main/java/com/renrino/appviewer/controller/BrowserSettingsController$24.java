package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * Confirm button for clearing the cache; it clears the cache of every open WebView.
 */
class BrowserSettingsController$24 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$24(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.clearWebViewCache();
    }
}
