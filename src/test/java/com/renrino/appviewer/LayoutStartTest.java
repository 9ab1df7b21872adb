package com.renrino.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.util.TypedValue;
import android.view.View;

import com.renrino.appviewer.controller.BrowserViewController;
import com.renrino.photon.AppStart;
import com.renrino.photon.PhotonBrowser;
import com.renrino.vpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen as the app starts, and what pause, resume and low memory do to it.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutStartTest {

	@After
	public void tearDown() {
		AppStart.stop();
	}

	@Test
	public void startShowsTheTopBarAndAFirstTabOnTheHomePage() throws Exception {
		MainActivity activity = AppStart.start(null).get();
		BrowserViewController controller = activity.controller;

		assertEquals(View.VISIBLE, activity.findViewById(R.id.topbarLayout).getVisibility());
		assertEquals(1, controller.browserObjects.size());
		assertEquals(controller.defaultUrl, shadowOf(controller.browserObjects.getActiveObject().getBrowser()).getLastLoadedUrl());
		assertNotNull(activity.getIabHelper());

		// With no theme chosen the blue one is applied.
		TypedValue bar = new TypedValue();
		activity.getTheme().resolveAttribute(R.attr.barColor, bar, true);
		assertEquals(activity.getResources().getColor(R.color.blue_bar), bar.data);
	}

	@Test
	public void lowMemoryFreesHiddenTabsWhichComeBackWhenSelected() throws Exception {
		ActivityController<PhotonBrowser> started = AppStart.start(null);
		BrowserViewController controller = started.get().controller;
		controller.addBrowserObject(null, false, true, null, false);
		controller.loadUrlInput("http://example.com/");

		started.pause().resume();
		started.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertNull(controller.browserObjects.get(0).getBrowser());
		assertNotNull(controller.browserObjects.get(1).getBrowser());

		controller.selectTab(0);
		assertEquals(controller.defaultUrl, shadowOf(controller.browserObjects.get(0).getBrowser()).getLastLoadedUrl());
	}
}
