/*
 * Runs clearBrowsingHistory when Yes is pressed, which empties every tab's history and reloads
 * each tab at the homepage.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class ClearHistoryConfirmListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    ClearHistoryConfirmListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.clearBrowsingHistory();
    }
}
