package com.zemariamm.appirater;

import android.app.Activity;

/**
 * Stand-in for the Appirater rate prompt library's base activity: a plain Activity, since the app
 * asks for the prompt itself (Appirater.appLaunched at each start).
 */
public class AppiraterBase extends Activity
{
}
