package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * Upgrade button on the bandwidth premium prompt; opens the upgrade flow tagged with source
 * "BandwidthSetting".
 */
class BrowserSettingsController$5 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$5(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.showUpgradeOrPurchase(false, "BandwidthSetting");
    }
}
