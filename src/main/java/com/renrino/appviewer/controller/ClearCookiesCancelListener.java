/*
 * Cancels the clear-cookies confirmation when No is pressed, so neither cookie store changes.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class ClearCookiesCancelListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    ClearCookiesCancelListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
