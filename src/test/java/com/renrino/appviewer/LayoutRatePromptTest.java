package com.renrino.appviewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.renrino.appviewer.controller.BrowserViewController;
import com.renrino.photon.AppStart;
import com.renrino.photon.PhotonBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The rate-the-app prompt as the app asks for it: the controller counts each remote session that
 * ends after more than three minutes, and MainActivity's start asks once enough were counted.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutRatePromptTest {

	private ActivityController<PhotonBrowser> app;

	/**
	 * Connects a remote session and turns it off as if it had been connected for the given time
	 * (its connect time is moved back rather than waited for).
	 */
	private void remoteSession(long millis) throws Exception {
		BrowserViewController controller = app.get().controller;
		Field connected = BrowserViewController.class.getDeclaredField("flashConnectedTime");
		connected.setAccessible(true);
		controller.resumeFlashSession();
		// A nonzero connect time shows the session has connected.
		for (int i = 0; i < 500 && connected.getLong(controller) == 0; i++)
			AppStart.run(20);
		assertTrue(controller.flashView.isConnected());
		// Moves the connect time back so the session looks this long when it ends.
		connected.setLong(controller, System.currentTimeMillis() - millis);
		controller.stopFlashSession(true);
		for (int i = 0; i < 500 && controller.flashView.isConnected(); i++)
			AppStart.run(20);
	}

	/** Stops and starts the activity, as leaving the app and coming back does; tells whether it asks to rate. */
	private boolean restartAsksToRate() {
		// The prompt is checked when the activity starts again.
		app.stop().start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && shadowOf(dialog).getTitle().toString().startsWith("Rate ");
	}

	@Test
	public void threeRemoteSessionsOfMoreThanThreeMinutesMakeTheNextStartAskToRate() throws Exception {
		app = AppStart.start(null);
		remoteSession(240000);
		remoteSession(240000);
		// The one-second session is not counted, so only two long ones count so far.
		remoteSession(1000);
		assertFalse(restartAsksToRate());

		remoteSession(240000);
		// The third long session reaches the count, and the next start asks.
		assertTrue(restartAsksToRate());
	}
}
