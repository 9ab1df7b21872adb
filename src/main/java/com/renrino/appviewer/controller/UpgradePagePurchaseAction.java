package com.renrino.appviewer.controller;

/**
 * Upgrade button on the full-screen upgrade page; it goes on to the store purchase with the
 * same source tag.
 */
class UpgradePagePurchaseAction implements java.lang.Runnable {
    final BrowserSettingsController controller;
    private final boolean upgradeFlag;
    private final String source;

    UpgradePagePurchaseAction(BrowserSettingsController controller, boolean upgradeFlag, String source) {
        this.controller = controller;
        this.upgradeFlag = upgradeFlag;
        this.source = source;
    }

    @Override
    public void run() {
        // The flag and source pass through unchanged, so the purchase is tagged with the source
        // this action was built with.
        controller.purchaseUpgrade(upgradeFlag, source);
    }
}
