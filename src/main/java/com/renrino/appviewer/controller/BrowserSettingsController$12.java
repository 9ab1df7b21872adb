package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * Confirm button for clearing cookies; it clears WebView cookies and the browser cookie store.
 */
class BrowserSettingsController$12 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$12(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.clearCookies();
    }
}
