/*
 * Cancels the clear-all confirmation when No is pressed, so no cache, cookies, history or tabs are
 * cleared.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class ClearAllCancelListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    ClearAllCancelListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
