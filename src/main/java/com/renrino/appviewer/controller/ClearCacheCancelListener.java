/*
 * Cancels the clear-cache confirmation when No is pressed, leaving every tab's WebView cache in
 * place.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class ClearCacheCancelListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    ClearCacheCancelListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
