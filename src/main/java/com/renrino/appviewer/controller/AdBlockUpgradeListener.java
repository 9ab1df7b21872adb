/*
 * Starts the controller's upgrade page or store purchase from the ad-block premium dialog, tagged
 * "AdBlock" so the source matches the decline path.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class AdBlockUpgradeListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    AdBlockUpgradeListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.showUpgradeOrPurchase(false, "AdBlock");
    }
}
