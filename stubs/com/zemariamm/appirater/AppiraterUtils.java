package com.zemariamm.appirater;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Appirater rate prompt library's counters: launches, significant events, the time
 * counting began and whether to stop asking, kept in the app's private "appirater" preferences.
 */
public final class AppiraterUtils
{
	private AppiraterUtils()
	{
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences("appirater", Context.MODE_PRIVATE);
	}

	/** Gives the number of launches counted. */
	public static int launches(Context context)
	{
		return preferences(context).getInt("launches", 0);
	}

	/** Records a significant event. */
	public static void significantEvent(Context context)
	{
		SharedPreferences preferences = preferences(context);
		preferences.edit().putInt("events", preferences.getInt("events", 0) + 1).commit();
	}

	static int events(Context context)
	{
		return preferences(context).getInt("events", 0);
	}

	static long since(Context context)
	{
		return preferences(context).getLong("since", 0);
	}

	static boolean stopped(Context context)
	{
		return preferences(context).getBoolean("stopped", false);
	}

	/** Counts a launch; the first one starts the count of days. */
	static void launched(Context context)
	{
		SharedPreferences preferences = preferences(context);
		SharedPreferences.Editor editor = preferences.edit().putInt("launches", preferences.getInt("launches", 0) + 1);
		if (!preferences.contains("since"))
		{
			editor.putLong("since", System.currentTimeMillis());
		}
		editor.commit();
	}

	/** Starts counting again from now. */
	static void reset(Context context)
	{
		preferences(context).edit().putInt("launches", 0).putInt("events", 0).putLong("since", System.currentTimeMillis()).commit();
	}

	static void stop(Context context)
	{
		preferences(context).edit().putBoolean("stopped", true).commit();
	}
}
