/*
 * Starts the controller's upgrade page or store purchase from the bandwidth premium dialog, using
 * the "BandwidthSetting" source tag.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class BandwidthUpgradeListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BandwidthUpgradeListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.showUpgradeOrPurchase(false, "BandwidthSetting");
    }
}
