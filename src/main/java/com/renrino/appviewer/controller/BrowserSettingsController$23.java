package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * "No" button on the clear-history prompt; it cancels the dialog and keeps all history.
 */
class BrowserSettingsController$23 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$23(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
