package com.renrino.appviewer.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import com.renrino.appviewer.utils.CommonUtils;

/**
 * ResultReceiver that updates the keyboard state of the
 * {@link BrowserViewController} depending on the result code it receives.
 */
class KeyboardResultReceiver extends ResultReceiver {

	final BrowserViewController controller;
	KeyboardResultReceiver(BrowserViewController controller, Handler handler) {
		super(handler);
		this.controller = controller;
	}

	@Override
	protected void onReceiveResult(final int resultCode, Bundle resultData) {
		// An unchanged-shown result hides the keyboard through the controller's main handler. A shown
		// result marks the keyboard as shown; a hidden one changes nothing.
		if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
			// Hide the keyboard through the main handler
			controller.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					controller.hideKeyboard();
				}
			});
			
		} else if (resultCode == InputMethodManager.RESULT_SHOWN) {
			// Mark the keyboard as shown on the UI thread
			CommonUtils.logDebug("Keyboard selected show " + resultCode);
			controller.activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					controller.setKeyboardVisible(true);
				}
			});
		}
	}
}
