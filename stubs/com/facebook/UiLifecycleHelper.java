package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK's helper that follows an activity's life for the sign-in session
 * and the Facebook app's share dialogs. Neither exists here (see {@link Session}): no session is
 * kept and no dialog is ever pending, so no activity result belongs to Facebook.
 */
public class UiLifecycleHelper
{
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback)
	{
	}
}
