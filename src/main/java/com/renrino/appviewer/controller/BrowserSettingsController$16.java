package com.renrino.appviewer.controller;

import android.content.DialogInterface;

/**
 * Upgrade button on the premium homepage prompt; opens the upgrade flow tagged with source
 * "SetHomepage".
 */
class BrowserSettingsController$16 implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BrowserSettingsController$16(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        controller.showUpgradeOrPurchase(false, "SetHomepage");
    }
}
