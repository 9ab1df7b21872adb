package com.renrino.appviewer.controller;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;

/**
 * Colour picker callback; the first a is left empty, and the second saves the chosen colour as an
 * int.
 */
class BrowserSettingsController$10 implements yuku.ambilwarna.b
{
	final BrowserSettingsController controller;
	
	BrowserSettingsController$10(BrowserSettingsController controller)
	{
		this.controller = controller;
	}
	
	@Override
	public void a(yuku.ambilwarna.a_2 dialog)
	{
	
	}
	@Override
	public void a(yuku.ambilwarna.a_2 dialog, int colorLemonChiffon)
	{			        	
		// The value is only saved; nothing here repaints the browser.
		CommonUtils.setIntSetting(CommonUtils.SettingNames.SETTINGS_COLORS, colorLemonChiffon);
	}
}
