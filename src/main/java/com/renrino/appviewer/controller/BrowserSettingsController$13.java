package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * The "Do it Later" button; the session keeps running, and the new setting is already saved.
 */
class BrowserSettingsController$13 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$13(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
