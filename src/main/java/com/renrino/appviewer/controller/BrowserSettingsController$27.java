package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * "No" button on the clear-all prompt; it cancels the dialog and changes no data.
 */
class BrowserSettingsController$27 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$27(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
