package com.renrino.photon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.renrino.appviewer.BrowserObject;
import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.remote.standin.SessionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host, as the README's start command runs it: the stand-ins on this
 * machine, then Android's start of MainApp (from the manifest) and of the launcher activity.
 * Tests that start the app go through {@link #start(Intent)}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class AppStart {
	/** The session port the FLASH_PORT setting picks at index 0. */
	public static final int SESSION_PORT = 8081;
	/**
	 * Started once and then kept across starts until stop() clears it.
	 */
	public static SessionServer server;
	static String serverUrl;
	public static InAppBillingService store;

	/**
	 * Starts the session server and store stand-ins and points the app at them, then builds,
	 * starts and resumes the launcher activity, opening the intent's link if there is one.
	 */
	public static ActivityController<PhotonBrowser> start(Intent intent) throws Exception {
		if (server == null) {
			server = new SessionServer(SESSION_PORT);
			serverUrl = server.start();
		}
		// Other tests point these addresses at their own servers, so every start sets them again.
		CommonUtils.baseUrl = serverUrl;
		CommonUtils.configUrl = CommonUtils.baseUrl + "/config.js";
		// The third address also goes to the session server.
		CommonUtils.amazonUrl = CommonUtils.baseUrl;
		Application app = RuntimeEnvironment.getApplication();
		// FLASH_PORT index 0 picks SESSION_PORT.
		CommonUtils.setIntSetting(CommonUtils.SettingNames.FLASH_PORT, 0);
		// A fresh store on each start, so no purchases from an earlier start remain.
		store = new InAppBillingService();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
		ActivityController<PhotonBrowser> started = Robolectric.buildActivity(PhotonBrowser.class, intent).setup();
		// The start's inventory query answers the free tier on the main looper; a test's own
		// settings come after it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Waits at most 5 s per thread; a slower query is left running and the start goes on.
			if ("billingInventory".equals(thread.getName()))
				thread.join(5000);
		}
		// Runs the inventory answer the query posted, so the free tier is in place before the
		// test's own settings.
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	/** Stops the session server stand-in at the end of a run. */
	public static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Lets the main looper run for the given time. */
	public static void run(long millis) throws InterruptedException {
		// Idles at least every 20 ms; a time of zero or less runs nothing.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void run() throws Exception {
		String url = System.getProperty("url");
		// An absent or empty url property starts the app with no link to open.
		Intent intent = url == null || url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		MainActivity activity = start(intent).get();
		run(3000);
		BrowserObject tab = activity.controller.browserObjects.getActiveObject();
		WebView page = tab == null ? null : tab.getBrowser();
		// Robolectric's web view loads nothing: the line names what the active tab was asked to load.
		System.out.println("active tab: " + (page == null ? "none" : shadowOf(page).getLastLoadedUrl()));
		System.out.println("tabs open: " + activity.controller.browserObjects.size());
		System.out.println("screen: " + activity.getClass().getName()
				+ (activity.controller.settingsContainer.getVisibility() == View.VISIBLE ? ", settings open" : ", main screen"));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
		// Frees port 8081 for the next run.
		stop();
	}
}
