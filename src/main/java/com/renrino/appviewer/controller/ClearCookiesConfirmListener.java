/*
 * Runs clearCookies when Yes is pressed, emptying the WebView cookie manager and the browser
 * manager's cookie store.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class ClearCookiesConfirmListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    ClearCookiesConfirmListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.clearCookies();
    }
}
