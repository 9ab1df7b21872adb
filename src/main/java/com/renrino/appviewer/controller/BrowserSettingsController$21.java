package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * "No" button on the clear-cookies prompt; it cancels the dialog and keeps the cookies.
 */
class BrowserSettingsController$21 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$21(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
