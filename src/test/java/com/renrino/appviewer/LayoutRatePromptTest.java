package com.renrino.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renrino.photon.AppStart;
import com.renrino.photon.PhotonBrowser;
import com.zemariamm.appirater.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rate-the-app prompt that MainActivity asks for at each start.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutRatePromptTest {

	@Test
	public void eachStartIsCountedAndAfterSignificantEventsTheUserIsAskedToRate() throws Exception {
		ActivityController<PhotonBrowser> started = AppStart.start(null);
		MainActivity activity = started.get();
		assertEquals(1, a_2.e(activity));

		// The controller records an event for each long remote session.
		for (int i = 0; i < 3; i++)
			a_2.g(activity);
		started.stop().start();
		assertEquals(2, a_2.e(activity));

		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Rate "));
	}
}
