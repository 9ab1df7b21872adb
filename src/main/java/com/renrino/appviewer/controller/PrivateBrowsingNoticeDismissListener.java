/*
 * Cancels the notice shown when private browsing is turned on; the setting was saved before the
 * notice opened.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class PrivateBrowsingNoticeDismissListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    PrivateBrowsingNoticeDismissListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
