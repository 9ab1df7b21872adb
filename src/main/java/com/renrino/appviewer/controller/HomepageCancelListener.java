/*
 * Cancels the homepage dialog, so the stored homepage stays as it was and the typed text is
 * discarded.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class HomepageCancelListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    HomepageCancelListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
