/*
 * Records a declined purchase, tagged "BandwidthSetting", when the user picks "maybe later" in the
 * premium dialog shown for the two highest bandwidth choices. The caller has already capped the
 * setting before this runs.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;

class BandwidthDeclineListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    BandwidthDeclineListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        CommonUtils.trackEvent(CommonUtils.EventCategory.Commerce, CommonUtils.EventAction.DeclineBuy, "BandwidthSetting");
    }
}
