package com.zemariamm.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Appirater rate prompt library. Each start is counted; once the app has been
 * started {@link #LAUNCHES} times over at least {@link #DAYS} days, or {@link #EVENTS} significant
 * events were recorded, the user is asked to rate the app. Rating opens the app's store listing
 * and, like "No, thanks", stops the asking; "Later" (or closing the dialog) starts counting again.
 */
public final class Appirater
{
	static final int LAUNCHES = 10;
	static final int DAYS = 3;
	static final int EVENTS = 3;

	private Appirater()
	{
	}

	/** Counts a start of the activity and asks for a rating when it is time. */
	public static void appLaunched(final Activity activity)
	{
		AppiraterUtils.launched(activity);
		if (AppiraterUtils.stopped(activity))
		{
			return;
		}
		boolean used = AppiraterUtils.launches(activity) >= LAUNCHES && System.currentTimeMillis() - AppiraterUtils.since(activity) >= DAYS * 24L * 60 * 60 * 1000;
		if (!used && AppiraterUtils.events(activity) < EVENTS)
		{
			return;
		}

		CharSequence name = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
		new AlertDialog.Builder(activity)
				.setTitle("Rate " + name)
				.setMessage("If you enjoy using " + name + ", would you take a moment to rate it?")
				.setPositiveButton("Rate " + name, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AppiraterUtils.stop(activity);
						try
						{
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						}
						catch (ActivityNotFoundException e)
						{
							// no store app on the device
						}
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AppiraterUtils.reset(activity);
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AppiraterUtils.stop(activity);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						AppiraterUtils.reset(activity);
					}
				})
				.show();
	}
}
