/*
 * Records a declined purchase, tagged "SetHomepage", when an expired user picks "maybe later" in
 * the homepage premium dialog. No homepage editor follows.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;

class HomepageDeclineListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    HomepageDeclineListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        CommonUtils.trackEvent(CommonUtils.EventCategory.Commerce, CommonUtils.EventAction.DeclineBuy, "SetHomepage");
    }
}
