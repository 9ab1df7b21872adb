/*
 * Runs resetAllData when Yes is pressed in the clear-all confirmation, which clears cache, cookies
 * and history, then closes every tab.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class ClearAllConfirmListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    ClearAllConfirmListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.resetAllData();
    }
}
