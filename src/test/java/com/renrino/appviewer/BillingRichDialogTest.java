package com.renrino.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.photon.PhotonBrowser;
import com.renrino.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The settings' Buy row with an upgrade.zip in the app's files: the rich upgrade dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingRichDialogTest {

	/**
	 * One link for each action the rich dialog's request handler reads from do?action=.
	 */
	private static final String PAGE = "<html><a href=\"do?action=buy\">Buy</a> <a href=\"do?action=close\">Close</a></html>";

	private static String read(WebResourceResponse response) throws Exception {
		return new String(response.getData().readAllBytes(), "UTF-8");
	}

	/** Follows the rich dialog's link to do?action=action, as its page does. */
	private static void follow(MainActivity activity, String action) {
		WebView page = activity.backPressHandler.findViewById(R.id.fullScreenWebViewWebView);
		// The shadow WebView loads nothing, so the request is handed to the client directly;
		// idling then runs what it posted to the main thread.
		shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "http://richdialog.example/do?action=" + action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void upgradeArchiveShowsTheRichDialog() throws Exception {
		// Points the config fetch at local port 1, where it is expected to fail without network
		// access.
		CommonUtils.baseUrl = "http://127.0.0.1:1";
		CommonUtils.configUrl = CommonUtils.baseUrl + "/config.js";
		// Binds the billing intent to the test's InAppBillingService, so the activity's bind
		// succeeds under Robolectric.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				new InAppBillingService().onBind(bind));
		// Written before the activity starts; with this file present, the Buy row opens the rich
		// dialog.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "upgrade.zip")));
		zip.putNextEntry(new ZipEntry("index.html"));
		zip.write(PAGE.getBytes("UTF-8"));
		zip.close();
		MainActivity activity = Robolectric.buildActivity(PhotonBrowser.class).setup().get();
		activity.controller.toggleSettings();
		ListView settings = activity.findViewById(R.id.settingsList);
		// Row 0 is the Buy row.
		settings.performItemClick(null, 0, 0);

		FullScreenWebView dialog = activity.backPressHandler;
		assertSame(activity.findViewById(R.id.mainLayout), dialog.getParent());
		WebView page = dialog.findViewById(R.id.fullScreenWebViewWebView);
		WebViewClient client = shadowOf(page).getWebViewClient();
		String url = shadowOf(page).getLastLoadedUrl();
		// index.html is served back exactly as written, as text/html; an entry missing from the
		// zip gives an empty body.
		assertEquals(PAGE, read(client.shouldInterceptRequest(page, url)));
		assertEquals("text/html", client.shouldInterceptRequest(page, url).getMimeType());
		assertEquals("", read(client.shouldInterceptRequest(page, url.replace("index.html", "logo.png"))));
		LinearLayout buttons = dialog.findViewById(R.id.fullScreenWebViewButtonBar);
		assertEquals("Upgrade", ((Button) buttons.getChildAt(0)).getText());
		assertEquals("Close", ((Button) buttons.getChildAt(1)).getText());

		// Back closes the dialog: it leaves the layout and is no longer the back-press handler.
		activity.onBackPressed();
		assertNull(dialog.getParent());
		assertNull(activity.backPressHandler);

		// The flash button's upgrade dialog goes on to the rich dialog; its page's close link only closes it.
		activity.findViewById(R.id.flashButton).performClick();
		// Polls up to 100 times at 20 ms each, two seconds in all, because the alert does not
		// appear at once.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		follow(activity, "close");
		assertNull(activity.backPressHandler);
		// The close link adds no dialog, so the upgrade alert is still the latest one.
		assertEquals("Upgrade to Premium", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Its buy link goes on to the store, as the Upgrade button does.
		settings.performItemClick(null, 0, 0);
		// The Buy row reopens the rich dialog before its buy link is followed.
		follow(activity, "buy");
		assertNull(activity.backPressHandler);
		// The buy link closes the dialog and reaches the purchase, which here ends in this alert.
		assertEquals("Unable to purchase", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
