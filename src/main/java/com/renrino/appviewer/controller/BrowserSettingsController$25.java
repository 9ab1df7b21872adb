package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * "No" button on the clear-cache prompt; it cancels the dialog and keeps the cache.
 */
class BrowserSettingsController$25 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$25(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
