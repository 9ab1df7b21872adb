package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * Confirm button for "clear all"; it resets cache, cookies and history and closes all browsers.
 */
class BrowserSettingsController$26 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$26(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.resetAllData();
    }
}
