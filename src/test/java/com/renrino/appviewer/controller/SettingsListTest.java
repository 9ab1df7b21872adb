package com.renrino.appviewer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.renrino.appviewer.ListItemObject;
import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.controller.BrowserSettingsController.BrowserSettings;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.photon.AppStart;
import com.renrino.photon.PhotonBrowser;
import com.renrino.vpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings list as the settings button builds it: each row stores its choice and the browser
 * follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {

	private MainActivity activity;
	private BrowserViewController controller;
	private BrowserSettingsController settings;

	@Before
	public void setUp() throws Exception {
		// Each test starts the app afresh.
		activity = AppStart.start(null).get();
		controller = activity.controller;
		settings = controller.getSettingsController();
		// The settings button builds the list, so the adapter has its rows.
		activity.findViewById(R.id.settingsButton).performClick();
	}

	/** Picks a choice in the spinner of the row for the setting, as the spinner reports it. */
	private void choose(BrowserSettings setting, int choice) {
		// The choice is the spinner's index. The row is looked up by setting id, so reordering
		// rows does not break the tests.
		settings.onItemSpinnerSelected(settings.adapter, row(setting), choice);
	}

	/** Taps the text row for the setting. */
	private void tap(BrowserSettings setting) {
		// Only the position is passed, with no view or parent.
		settings.onItemClick(null, null, row(setting), 0);
	}

	private int row(BrowserSettings setting) {
		for (int i = 0; i < settings.adapter.getCount(); i++) {
			if (((ListItemObject) settings.adapter.getItem(i)).getSettingId() == setting.ordinal())
				return i;
		}
		// Fails with the setting's name when the list has no row for it.
		throw new AssertionError(setting + " has no row");
	}

	/** Presses the positive button of the dialog the last tap opened. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets work the button posted run before the test checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WebView page() {
		return controller.browserObjects.getActiveObject().getBrowser();
	}

	@Test
	public void eachRowChangesItsSettingAndTheBrowserFollows() {
		choose(BrowserSettings.SETTINGS_USERAGENT, 2);
		assertEquals(BrowserSettingsController.userAgentStrings[2], page().getSettings().getUserAgentString());

		choose(BrowserSettings.FONT_SIZE, 6);
		// Font choice 6 gives a text zoom of 200.
		assertEquals(200, page().getSettings().getTextZoom());

		choose(BrowserSettings.SETTINGS_POPUP, 0);
		assertEquals(0, BrowserSettingsController.getPopupSetting());

		// Manual full screen keeps the page below the top bar.
		choose(BrowserSettings.SETTINGS_AUTOFULLSCREEN, 1);
		// Full-screen choice 1 is stored as toolbar mode 1.
		assertEquals(1, BrowserSettingsController.getToolbarMode());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webviewContainer).getLayoutParams();
		assertEquals(activity.findViewById(R.id.topbarLayout).getHeight(), params.topMargin);

		choose(BrowserSettings.PRIVACY_PRIVATEBROWSING, 0);
		// Private browsing choice 0 turns clearing data on exit on.
		assertTrue(settings.isClearDataOnExit());

		// These choices show up in the cd5 dimension below as FM=2, P=3, EG=0, LA=2 and BW=4.
		// FZ=6, UA=2, FS=1 and PU=0 come from the earlier choices. AB=1 is the ad blocker still
		// off.
		choose(BrowserSettings.FLASH_MODE, 2);
		choose(BrowserSettings.FLASH_PORT, 3);
		choose(BrowserSettings.FLASH_ENGINE, 0);
		choose(BrowserSettings.FLASH_LOCAL, 2);
		choose(BrowserSettings.FLASH_BANDWIDTH, 4);
		assertEquals(2, BrowserSettingsController.getFlashMode());
		assertEquals(3, BrowserSettingsController.getFlashPort());
		assertEquals(0, BrowserSettingsController.getFlashEngine());
		assertEquals(2, BrowserSettingsController.getFlashLocal());
		assertEquals(4, BrowserSettingsController.getFlashBandwidth());

		// The settings are reported together as one user dimension.
		assertTrue(lastHit().get("cd5").startsWith("BW=4&MM=0&FM=2&LA=2&AB=1&FS=1&PU=0&P=3&FZ=6&EG=0&UA=2"));

		tap(BrowserSettings.SETTINGS_RUN_TUTORIAL_AGAIN);
		// The default 12 is returned only if the setting is missing, so reading 0 shows the
		// tutorial stage was reset and stored.
		assertEquals(0, CommonUtils.getIntSetting(SettingNames.helpStage, 12));

		tap(BrowserSettings.SETTINGS_EMAILSUPPORT);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/**
	 * Tracker.hits holds each sent hit as a map of its fields; the last one is the hit the latest
	 * choice sent.
	 */
	private static java.util.Map<String, String> lastHit() {
		return com.google.android.gms.analytics.Tracker.hits.get(com.google.android.gms.analytics.Tracker.hits.size() - 1);
	}

	@Test
	public void clearRowsEmptyTheCookiesAndTheHistory() {
		android.webkit.CookieManager.getInstance().setCookie("http://example.com/", "a=1");
		controller.browserObjects.getActiveObject().updateLocation("Example", "http://example.com/");
		tap(BrowserSettings.PRIVACY_CLEAR_COOKIES);
		// Clearing happens only after the confirm dialog's positive button.
		confirm();
		assertFalse(android.webkit.CookieManager.getInstance().hasCookies());

		tap(BrowserSettings.PRIVACY_CLEAR_HISTORY);
		confirm();
		// At most one entry may be left.
		assertTrue(controller.browserObjects.getActiveObject().getHistoryList().size() <= 1);
		// Clearing the history loads the homepage into the page.
		assertEquals(settings.getHomepage(), shadowOf(page()).getLastLoadedUrl());
	}

	@Test
	public void desktopVersionLoadsThePageWithoutItsMobileHost() {
		page().loadUrl("http://m.example.com/news");
		tap(BrowserSettings.DESKTOP_SITE);
		// Only the leading "m." is dropped; the path stays.
		assertEquals("http://example.com/news", shadowOf(page()).getLastLoadedUrl());
	}

	@Test
	public void whileExpiredPremiumChoicesAreRefusedAndUpgradeIsOffered() {
		choose(BrowserSettings.SETTINGS_ADBLOCK, 0);
		// While expired, choice 0 is refused and the ad blocker stays at 1, off.
		assertEquals(1, BrowserSettingsController.getAdBlockSetting());
		assertEquals(activity.getString(R.string.premium_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		choose(BrowserSettings.FLASH_BANDWIDTH, 7);
		// While expired, bandwidth choice 7 is stored as 5.
		assertEquals(5, BrowserSettingsController.getFlashBandwidth());

		tap(BrowserSettings.DEFAULT_HOMEPAGE);
		assertEquals(activity.getString(R.string.homepage_premium_upgrade), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Without Premium the homepage stays the default.
		assertEquals(controller.defaultUrl, settings.getHomepage());
	}

	@Test
	public void aPremiumUserSetsTheHomepageAndTurnsAdBlockingOn() {
		// A future date makes the app premium for the rest of the test.
		CommonUtils.setStringSetting(SettingNames.expiration, "2999-01-01");

		tap(BrowserSettings.DEFAULT_HOMEPAGE);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("example.org");
		confirm();
		assertEquals("http://example.org", settings.getHomepage());

		choose(BrowserSettings.SETTINGS_ADBLOCK, 0);
		assertEquals(0, BrowserSettingsController.getAdBlockSetting());

		// A reset goes back to the default homepage and ad blocker off, even for a premium user.
		BrowserSettingsController.resetDefaults();
		assertEquals(controller.defaultUrl, settings.getHomepage());
		assertEquals(1, BrowserSettingsController.getAdBlockSetting());
	}

	@Test
	public void choosingTheLightThemeRestartsTheActivity() {
		// Theme 0 is the light theme. The activity finishes and a new PhotonBrowser is started to
		// apply it.
		choose(BrowserSettings.THEME_COLOR, 0);
		assertTrue(activity.isFinishing());
		// The default 1 would come back if nothing were stored, so reading 0 shows the choice was
		// saved.
		assertEquals(0, CommonUtils.getIntSetting(SettingNames.currentTheme, 1));
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotonBrowser.class.getName(), restart.getComponent().getClassName());
	}
}
