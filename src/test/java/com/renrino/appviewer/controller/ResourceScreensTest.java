package com.renrino.appviewer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrino.appviewer.ListItemObject;
import com.renrino.appviewer.MainActivity;
import com.renrino.photon.AppStart;
import com.renrino.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Opens each screen from the app's start, through the controller's own calls, and checks that
 * the views and words each one takes from the resources are there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class ResourceScreensTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the list out in the window and returns the text of its first row's main text. */
	private static String firstRowText(ListView list) {
		// A ListView makes its row views only during layout, so without measure and layout
		// getChildAt(0) would be null. The width is exactly 400 px and the height at most 600.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 400, list.getMeasuredHeight());
		return ((TextView) list.getChildAt(0).findViewById(R.id.mainText)).getText().toString();
	}

	@Test
	public void eachScreenOpensWithItsResources() throws Exception {
		MainActivity activity = AppStart.start(null).get();
		BrowserViewController controller = activity.controller;
		idle();

		// Main screen: top bar with the address field, buttons and the first tab's page under it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.topbarLayout).getVisibility());
		assertTrue(controller.urlText.getText().toString().contains("google.com"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flashButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clickFlashHelp).getVisibility());
		// A nonzero height shows the page area was laid out under the top bar.
		assertTrue(activity.findViewById(R.id.webviewContainer).getHeight() > 0);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The picture is only for looking at, and nothing compares it. FileOutputStream throws if
		// target/ does not exist.
		try (FileOutputStream out = new FileOutputStream("target/res-main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// Settings list: the settings button opens it with its rows.
		activity.findViewById(R.id.settingsButton).performClick();
		// The settings button opens the list through the controller, the way a user would.
		assertEquals(View.VISIBLE, controller.settingsContainer.getVisibility());
		String firstSetting = firstRowText((ListView) activity.findViewById(R.id.settingsList));
		// The first row is the buy row.
		assertEquals(activity.getString(R.string.settings_flashbuy), firstSetting);

		// Ad-block row: a free user turning the blocker on is told that needs Premium.
		BrowserSettingsController settings = controller.getSettingsController();
		// The row is found by setting id, not position. Choice 0 turns the blocker on.
		for (int i = 0; i < settings.adapter.getCount(); i++) {
			if (((ListItemObject) settings.adapter.getItem(i)).getSettingId() == BrowserSettingsController.BrowserSettings.SETTINGS_ADBLOCK.ordinal())
				settings.onItemSpinnerSelected(settings.adapter, i, 0);
		}
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Turning on the ad blocker"));

		// Bookmark panel from the share menu, then its add dialog holding the page's address.
		controller.hideMenus();
		activity.findViewById(R.id.loveButton).performClick();
		activity.findViewById(R.id.addBookmark).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmarkView).getVisibility());
		activity.findViewById(R.id.buttonadd).performClick();
		Dialog addDialog = ShadowDialog.getLatestDialog();
		assertTrue(addDialog.isShowing());
		// The add dialog is filled with the active tab's address.
		assertEquals(controller.browserObjects.getActiveObject().getWeburl(),
				((EditText) addDialog.findViewById(R.id.bookmarkurl)).getText().toString());
		addDialog.findViewById(R.id.bookmarkcancel).performClick();
		activity.findViewById(R.id.buttonclose).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.bookmarkView).getVisibility());

		// Tab history: a long press on back lists the tab's pages.
		controller.browserObjects.getActiveObject().updateLocation("Example Domain", "http://example.com/");
		// The tab was given a page first, so the history list has a first row to read.
		activity.findViewById(R.id.leftButton).performLongClick();
		assertEquals(View.VISIBLE, controller.urlHistoryList.getVisibility());
		assertEquals("Example Domain", firstRowText(controller.urlHistoryList));
		controller.hideMenus();

		// Login dialog of a site that asks for HTTP authentication.
		final String[] login = new String[2];
		// Records what the dialog passes to proceed.
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				login[0] = username;
				login[1] = password;
			}
		};
		// Called directly, because Robolectric's web view never asks for authentication.
		new BrowserWebViewClient(controller).onReceivedHttpAuthRequest(
				controller.browserObjects.getActiveObject().getBrowser(), handler, "example.com", "realm");
		AlertDialog loginDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) loginDialog.findViewById(R.id.txtUsername)).setText("user");
		((EditText) loginDialog.findViewById(R.id.txtPassword)).setText("secret");
		loginDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the positive button posted before the recorded login is checked.
		idle();
		assertEquals("user", login[0]);
		assertEquals("secret", login[1]);

		// Upgrade: the free tier's upgrade dialog with the subscription message.
		controller.showUpgradeDialog();
		// No expiration is stored, so the app is in the free tier and offers the subscription.
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(upgrade.isShowing());
		assertEquals(activity.getString(R.string.start_subscription_message),
				shadowOf(upgrade).getMessage().toString());
		assertEquals(activity.getString(R.string.upgrade),
				upgrade.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
