/*
 * Stores historyShortcutUsed when the first-use history tip is dismissed, so later taps skip the
 * tip. It then opens the history view the user asked for.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;

class HistoryTipDismissListener implements android.content.DialogInterface.OnClickListener {
    final BrowserSettingsController controller;

    HistoryTipDismissListener(BrowserSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        CommonUtils.setBooleanSetting(CommonUtils.SettingNames.historyShortcutUsed, true);
        controller.browserManager.showBookmarkHistory();
    }
}
