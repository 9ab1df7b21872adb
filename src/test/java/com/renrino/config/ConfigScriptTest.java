package com.renrino.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.controller.MainApp;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.photon.PhotonBrowser;
import com.renrino.vpn.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Config scripts from the app's start: config.js served by a server on this machine, run in the
 * sandbox, and the downloads it queues.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigScriptTest {
	/**
	 * Path to response body. The server's handler threads read it while the test writes.
	 */
	private final Map<String, String> served = new ConcurrentHashMap<String, String>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			// Every request is recorded, including 404s, so retries can be counted.
			byte[] body = served.containsKey(path) ? served.get(path).getBytes("UTF-8") : null;
			// The length is the UTF-8 byte count, which the response header must match.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before the app starts, so its config thread fetches from this server.
		CommonUtils.baseUrl = base;
		CommonUtils.configUrl = base + "/config.js";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Starts the app and waits for the condition while the config thread runs; the thread sleeps
	 * between runs, and one that an earlier test started is woken.
	 */
	private MainActivity startAndAwait(BooleanSupplier done) throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(PhotonBrowser.class).setup().get();
		// Polls up to 200 × 50 ms, about 10 s, and returns after that even if the condition never
		// holds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Only the config thread of this test's class loader is interrupted; threads from
				// other class loaders are left alone.
				if (thread.getName().equals("configManager") && thread.getContextClassLoader() == getClass().getClassLoader()) {
					thread.interrupt();
				}
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private static String file(String name) throws Exception {
		// Downloads land in the app's files directory; null means the file is not there.
		File file = new File(MainApp.instance.getFilesDir(), name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
	}

	@Test
	public void scriptFromTheConfigAddressTakesEffect() throws Exception {
		served.put("/a.txt", "first");
		served.put("/b.txt", "second");
		// The stored version is 0 at first. So configString0 is "v0" and configString1 is "v0!",
		// and 1.5 × 2 makes configFloat1 3.0. setVersion(7) runs last and is stored as
		// lastConfigVersion.
		served.put("/config.js", "function process() {\n"
				+ " var h = new com.renrino.config.AVScriptHelper();\n"
				+ " h.setStringValue('configString0', 'v' + h.getVersion());\n"
				+ " h.setStringValue('configString1', h.getStringValue('configString0', '') + '!');\n"
				+ " h.setFloatValue('configFloat0', 1.5);\n"
				+ " h.setFloatValue('configFloat1', h.getFloatValue('configFloat0', 0) * 2);\n"
				+ " h.setResourceString('com.renrino.vpn:string/billingsuccess', 'Thanks from config');\n"
				+ " h.downloadFile('" + base + "/a.txt', 'a.txt');\n"
				+ " h.downloadFile('" + base + "/b.txt', 'b.txt');\n"
				+ " h.showMessage('Hello', 'From config');\n"
				+ " h.setVersion(7);\n"
				+ "}\n");
		// Waits until both queued downloads have been written.
		startAndAwait(() -> {
			try {
				return file("b.txt") != null && file("a.txt") != null;
			} catch (Exception e) {
				return false;
			}
		});

		assertEquals("v0!", CommonUtils.getStringSetting(SettingNames.configString1, null));
		// A delta of 0 works because 3.0 is exact in float.
		assertEquals(3.0f, CommonUtils.getFloatSetting(SettingNames.configFloat1, 0), 0);
		assertEquals("Thanks from config", CommonUtils.getOverriddenString(R.string.billingsuccess));
		assertEquals("first", file("a.txt"));
		assertEquals("second", file("b.txt"));
		assertEquals(7, CommonUtils.getIntSetting(SettingNames.lastConfigVersion, 0));
		// showMessage's title is checked on the latest dialog.
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// shown in the activity's window: a dialog with no window token is refused by Android
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().token);
	}

	@Test
	public void sandboxRefusesOtherClassesAndAFailingScriptLeavesTheAppRunning() throws Exception {
		// Each name is pushed only if its call did not throw, so "reached:" with nothing after it
		// means all four were refused.
		served.put("/config.js", "function process() {\n"
				+ " var h = new com.renrino.config.AVScriptHelper();\n"
				+ " var reached = [];\n"
				+ " try { new java.io.File('x'); reached.push('File'); } catch (e) {}\n"
				+ " try { java.lang.Runtime.getRuntime(); reached.push('Runtime'); } catch (e) {}\n"
				+ " try { h.getClass(); reached.push('getClass'); } catch (e) {}\n"
				+ " try { h.getId().getClass(); reached.push('String'); } catch (e) {}\n"
				+ " h.setStringValue('configString2', 'reached:' + reached.join(','));\n"
				+ " undefinedFunction();\n"
				+ " h.setVersion(9);\n"
				+ "}\n");
		MainActivity activity = startAndAwait(() -> CommonUtils.hasSetting(SettingNames.configString2));

		// The script ran up to its failing call, because configString2 was stored.
		assertEquals("reached:", CommonUtils.getStringSetting(SettingNames.configString2, null));
		// undefinedFunction throws, so setVersion(9) never runs and no version is stored.
		assertFalse(CommonUtils.hasSetting(SettingNames.lastConfigVersion));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void queuedDownloadsHaveTenSlotsAndAMissingFileIsDroppedAfterFiveTries() throws Exception {
		served.put("/a.txt", "first");
		// Queued before the app starts: the missing file takes slot 0 and f1 to f9 take the other
		// nine, so the eleventh call is refused.
		AVScriptHelper helper = new AVScriptHelper();
		assertTrue(helper.downloadFile(base + "/missing.txt", "missing.txt"));
		for (int i = 1; i < 10; i++) {
			assertTrue(helper.downloadFile(base + "/a.txt", "f" + i + ".txt"));
		}
		assertFalse(helper.downloadFile(base + "/a.txt", "f10.txt"));
		// Slot 0 holds the missing file, so the wait ends once that slot is cleared.
		startAndAwait(() -> !CommonUtils.hasSetting(SettingNames.downloadUrl0));

		// The missing file is tried five times and then dropped, and nothing is written for it.
		assertEquals(5, requests.stream().filter("/missing.txt"::equals).count());
		assertEquals("first", file("f9.txt"));
		assertEquals(null, file("missing.txt"));
	}
}
