package com.renrino.appviewer.controller;

import com.renrino.appviewer.ActionListener;

/**
 * Actions of the full-screen upgrade page: one asking to buy or upgrade goes on like the Upgrade
 * button, any other like Close.
 */
class UpgradePageActionListener implements ActionListener {
    private final Runnable upgrade;
    private final Runnable close;

    UpgradePageActionListener(Runnable upgrade, Runnable close) {
        this.upgrade = upgrade;
        this.close = close;
    }

    @Override
    public void onAction(String action) {
        // The match ignores case, so "BUY" also upgrades; null, empty or any other text closes.
        if ("buy".equalsIgnoreCase(action) || "upgrade".equalsIgnoreCase(action)) {
            upgrade.run();
        } else {
            close.run();
        }
    }
}
