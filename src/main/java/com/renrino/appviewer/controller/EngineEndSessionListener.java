/*
 * Ends the running remote session from the engine-change warning. It checks the connection again
 * because the session may have ended while the dialog was open, then stops the flash session and
 * closes the remote session.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class EngineEndSessionListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    EngineEndSessionListener(BrowserSettingsController controller) {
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
