/*
 * Records a cancel event when the full-screen upgrade page is closed. It uses the same source tag
 * as the page's show event, so the two can be paired in analytics.
 */
package com.renrino.appviewer.controller;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;

class UpgradePageCloseAction implements java.lang.Runnable {
    final BrowserSettingsController controller;
    private final String source;

    UpgradePageCloseAction(BrowserSettingsController controller, String source) {
        this.controller = controller;
        this.source = source;
    }

    @Override
    public void run() {
        CommonUtils.trackEvent(CommonUtils.EventCategory.Commerce, CommonUtils.EventAction.BuyShowMessageCancel, source);
    }
}
