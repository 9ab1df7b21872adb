/*
 * Ends the remote session from the local-access warning. It checks again that the session is still
 * connected, then stops the flash session and closes the remote session. The new setting is
 * already stored.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class LocalAccessEndSessionListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    LocalAccessEndSessionListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int which) {
        if (controller.browserManager.flashView.isConnected()) {
            controller.browserManager.stopFlashSession(true);
            controller.browserManager.flashView.closeSession();
        }
    }
}
