package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * Cancel button in the homepage dialog; the stored homepage stays unchanged.
 */
class BrowserSettingsController$20 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$20(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
