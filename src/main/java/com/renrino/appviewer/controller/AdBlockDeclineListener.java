/*
 * Records a declined purchase when the user picks "maybe later" in the premium dialog that opens
 * when an expired user turns ad blocking on. The event is tagged "AdBlock", and the caller has
 * already forced the setting off.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;

class AdBlockDeclineListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    AdBlockDeclineListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        CommonUtils.trackEvent(CommonUtils.EventCategory.Commerce, CommonUtils.EventAction.DeclineBuy, "AdBlock");
    }
}
