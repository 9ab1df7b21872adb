package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * OK button on the "purchase not available" notice; closing the dialog is all it needs to do.
 */
class BrowserSettingsController$9 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$9(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
