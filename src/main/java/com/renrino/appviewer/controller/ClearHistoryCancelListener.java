/*
 * Cancels the clear-history confirmation when No is pressed, so no tab's history changes.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class ClearHistoryCancelListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    ClearHistoryCancelListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
