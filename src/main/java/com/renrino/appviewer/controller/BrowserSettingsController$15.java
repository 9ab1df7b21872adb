package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * The "Do it Later" button for an engine change; the new engine is already saved and the session
 * keeps running.
 */
class BrowserSettingsController$15 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$15(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
