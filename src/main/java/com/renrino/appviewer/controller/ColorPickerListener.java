package com.renrino.appviewer.controller;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;

/**
 * Colour picker callback; onCancel is left empty, and onOk saves the chosen colour as an
 * int.
 */
class ColorPickerListener implements yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener
{
	final BrowserSettingsController controller;
	
	ColorPickerListener(BrowserSettingsController controller)
	{
		this.controller = controller;
	}
	
	@Override
	public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog)
	{
	
	}
	/**
	 * The colour is the packed ARGB int the picker returns, stored without any check.
	 */
	@Override
	public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color)
	{			        	
		// The value is only saved; nothing here repaints the browser.
		CommonUtils.setIntSetting(CommonUtils.SettingNames.SETTINGS_COLORS, color);
	}
}
