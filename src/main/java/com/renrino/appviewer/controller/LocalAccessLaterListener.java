/*
 * Does nothing for the "Do it Later" button, leaving the session running with the new local-access
 * value already stored.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class LocalAccessLaterListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    LocalAccessLaterListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
