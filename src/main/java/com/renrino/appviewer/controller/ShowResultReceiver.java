package com.renrino.appviewer.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import com.renrino.appviewer.utils.CommonUtils;

/**
 * @see KeyboardResultReceiver
 */
class ShowResultReceiver extends ResultReceiver {

	final BrowserViewController controller;
	ShowResultReceiver(BrowserViewController controller, Handler handler) {
		super(handler);
		this.controller = controller;
	}

	@Override
	protected void onReceiveResult(final int resultCode, Bundle resultData) {
		CommonUtils.logDebug("The result is:" + resultCode);
		// A shown result marks the keyboard as shown on the UI thread
		if (resultCode == InputMethodManager.RESULT_SHOWN) {
			// The change is posted to the activity's UI thread because the callback runs on the
			// handler passed in. Any other code does nothing here, unlike KeyboardResultReceiver,
			// which hides the keyboard on zero.
			controller.activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					controller.setKeyboardVisible(true);
				}
			});
		}
	}
}
