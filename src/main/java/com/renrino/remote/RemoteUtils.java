/*
 * Static helpers. `log` has an empty body, so calls do nothing. The others return the URI-encoded
 * device model and three integer settings with defaults 2, 0 and 1.
 */
package com.renrino.remote;

import android.net.Uri;
import android.os.Build;

import com.renrino.appviewer.utils.CommonUtils;

public class RemoteUtils {

	public static void log(String line,Object ...data)
	{
	}
 
	public static Object getDeviceModel()
	{
		return Uri.encode(Build.MODEL);
	}
	
	public static int getFlashBandwidth()
	{
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.FLASH_BANDWIDTH, 2);
	}
	
	public static int getFlashMode()
	{
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.FLASH_MODE, 0);
	}
	
	public static int getFlashLocal()
	{
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.FLASH_LOCAL, 1);
	}
	
}
