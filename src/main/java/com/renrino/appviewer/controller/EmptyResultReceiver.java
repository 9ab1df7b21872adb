/*
 * Accepts results from an input method and ignores every result code and bundle; it keeps the
 * controller it is given but acts on nothing it receives.
 */
package com.renrino.appviewer.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * @see KeyboardResultReceiver
 */
class EmptyResultReceiver extends ResultReceiver {

	final BrowserViewController controller;

	EmptyResultReceiver(BrowserViewController controller,
			Handler handler) {
		super(handler);
		this.controller = controller;
	}

	@Override
	protected void onReceiveResult(final int resultCode, Bundle resultData) {
		return;
	}
}
