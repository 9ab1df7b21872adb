/*
 * Dialog button handler whose onClick takes no action, so a click does nothing beyond the dialog's
 * own behavior; it holds the given purchase listener.
 */
package com.renrino.appviewer.billing;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final PurchaseListener purchaseListener;

    DismissDialogListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // just dismiss the dialog
    }
}
