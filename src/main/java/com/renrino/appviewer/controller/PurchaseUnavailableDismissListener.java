/*
 * Does nothing extra when the purchase-unavailable notice on the Amazon path is closed, and no
 * purchase request is sent.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class PurchaseUnavailableDismissListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    PurchaseUnavailableDismissListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
