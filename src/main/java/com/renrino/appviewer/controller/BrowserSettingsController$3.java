package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * Upgrade button on the ad block premium prompt; opens the upgrade flow tagged with source
 * "AdBlock".
 */
class BrowserSettingsController$3 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$3(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.showUpgradeOrPurchase(false, "AdBlock");
    }
}
