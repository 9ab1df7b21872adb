/*
 * Clears the cache of each open tab's WebView, through the controller, when Yes is pressed in the
 * clear-cache confirmation.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class ClearCacheConfirmListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    ClearCacheConfirmListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.clearWebViewCache();
    }
}
