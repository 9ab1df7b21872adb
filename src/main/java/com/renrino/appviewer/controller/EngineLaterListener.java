/*
 * Does nothing for the "Do it Later" button of the engine warning; the new engine value is already
 * stored.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class EngineLaterListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    EngineLaterListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
