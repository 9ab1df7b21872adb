/*
 * Starts the controller's upgrade page or store purchase from the homepage premium dialog, tagged
 * "SetHomepage".
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class HomepageUpgradeListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    HomepageUpgradeListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.showUpgradeOrPurchase(false, "SetHomepage");
    }
}
