/*
 * Removes the custom homepage by storing null, so getHomepage falls back to the browser manager's
 * default URL. It then records a settings event and sets the homepage user dimension to "default".
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.appviewer.utils.CommonUtils.UserDimension;

class HomepageDefaultListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    HomepageDefaultListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        CommonUtils.setStringSetting(CommonUtils.SettingNames.DEFAULT_HOMEPAGE, null);
        CommonUtils.trackEvent(CommonUtils.EventCategory.Settings, CommonUtils.EventAction.SetHomepage, "defaultHomepage");
        CommonUtils.trackUserDimension(CommonUtils.UserDimension.Homepage, "default");
    }
}
