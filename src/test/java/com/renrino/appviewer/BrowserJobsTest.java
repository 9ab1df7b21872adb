package com.renrino.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.analytics.Tracker;
import com.renrino.appviewer.controller.BrowserViewController;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.photon.AppStart;
import com.renrino.photon.PhotonBrowser;
import com.renrino.vpn.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * The browser's jobs from the app's start, through the views and controller the activity builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class BrowserJobsTest {

	private ActivityController<PhotonBrowser> app;
	private PhotonBrowser activity;
	private BrowserViewController c;

	/**
	 * Drains the main looper after the start so work the activity posted while starting is done
	 * before any test asserts.
	 */
	private void start(Intent intent) throws Exception {
		app = AppStart.start(intent);
		activity = app.get();
		c = activity.controller;
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WebView web() {
		return c.browserObjects.getActiveObject().getBrowser();
	}

	private String loaded() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	/** Loads a page in the active tab as its web view reports a load. */
	private void visit(String url) {
		// The shadow web view only records the URL it is asked to load, so the client's start and
		// finish callbacks are called here by hand.
		WebViewClient client = shadowOf(web()).getWebViewClient();
		web().loadUrl(url);
		client.onPageStarted(web(), url, null);
		client.onPageFinished(web(), url);
		idle();
	}

	/** Lets the next page load count as a page of its own rather than a redirect. */
	private void pastRedirectWindow() throws Exception {
		// A zero last-update time makes the next load look long after the previous one. Without
		// it, a load that follows at once replaces the last history entry as a redirect would.
		Field last = BrowserObject.class.getDeclaredField("lastHistoryUpdate");
		last.setAccessible(true);
		last.setLong(c.browserObjects.getActiveObject(), 0);
	}

	private void type(String text) {
		c.urlText.setText(text);
		// Sends GO as the soft keyboard would, which is what makes the typed text load.
		c.urlText.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
	}

	private TabFolder strip() {
		return (TabFolder) view(R.id.tabFolder);
	}

	@Test
	public void startShowsTopBarAHomeTabAndTheTutorial() throws Exception {
		// Stage 0 makes the tutorial show on start. The twelve Next clicks below run it to its
		// end.
		CommonUtils.setIntSetting(SettingNames.helpStage, 0);
		start(null);
		assertEquals(1, c.browserObjects.size());
		assertEquals(c.defaultUrl, loaded());
		assertEquals(1, strip().getChildCount());
		assertTrue(view(R.id.topbarLayout).isShown());
		assertEquals(View.VISIBLE, c.highlighterLayout.getVisibility());
		for (int stage = 0; stage < 12; stage++) {
			view(R.id.helpNextButton).performClick();
		}
		assertEquals(View.GONE, c.highlighterLayout.getVisibility());
	}

	@Test
	public void typedTextLoadsAnAddressASearchOrAnotherApp() throws Exception {
		start(null);
		type("example.com");
		assertEquals("http://example.com", loaded());
		type("red shoes");
		// Text with a space is taken as a search, and the space is sent as %20.
		assertEquals("https://www.google.com/search?q=red%20shoes", loaded());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		// Gives the market link an app that resolves it, so typing it starts that app instead of
		// loading it in the page.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
		type("market://details?id=x");
		assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backForwardAndReload() throws Exception {
		start(null);
		visit("http://a.example/");
		pastRedirectWindow();
		visit("http://b.example/");
		view(R.id.leftButton).performClick();
		assertEquals("http://a.example/", loaded());
		view(R.id.rightButton).performClick();
		assertEquals("http://b.example/", loaded());
		view(R.id.refreshButton).performClick();
		assertEquals(1, shadowOf(web()).getReloadInvocations());

		// Back at the oldest page stays there; a page opened after back drops the forward entry,
		// and one that follows it at once (a redirect) takes its place.
		view(R.id.leftButton).performClick();
		// A second back at the oldest page stays at a, so the forward below still reaches b.
		view(R.id.leftButton).performClick();
		view(R.id.rightButton).performClick();
		assertEquals("http://b.example/", loaded());
		view(R.id.leftButton).performClick();
		// Opened after back, c drops the forward entry b. d follows c at once and replaces it,
		// leaving a and d, newest first.
		visit("http://c.example/");
		visit("http://d.example/");
		assertEquals(2, c.browserObjects.getActiveObject().getHistoryList().size());
		assertEquals("http://d.example/", c.browserObjects.getActiveObject().getHistoryList().get(0).getWeburl());
	}

	@Test
	public void tabsOpenSwitchAndCloseInTheStrip() throws Exception {
		start(null);
		view(R.id.plusButton).performClick();
		assertEquals(2, c.browserObjects.size());
		assertEquals(2, strip().getChildCount());
		assertTrue(strip().getChildAt(1).isSelected());

		strip().getChildAt(0).performClick();
		assertEquals(0, c.browserObjects.getActiveObjectIndex());
		assertTrue(strip().getChildAt(0).isSelected());

		((LinearLayout) strip().getChildAt(0)).getChildAt(1).performClick();
		assertEquals(1, c.browserObjects.size());
		assertEquals(1, strip().getChildCount());
		assertTrue(strip().getChildAt(0).isSelected());
		assertEquals(0, c.browserObjects.getActiveObjectIndex());

		// The strip shows the title of the page the tab loaded.
		visit("http://a.example/");
		assertEquals("http://a.example/", ((android.widget.TextView) ((LinearLayout) strip().getChildAt(0)).getChildAt(0)).getText().toString());
	}

	@Test
	public void aPopupTabIsClosedByBack() throws Exception {
		start(null);
		WebView opener = web();
		// The message carries a WebViewTransport, as a real create-window request does, so the new
		// tab's web view can be handed back.
		Message created = Message.obtain(new Handler(Looper.getMainLooper()));
		created.obj = opener.new WebViewTransport();
		assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, created));
		assertEquals(2, c.browserObjects.size());
		assertTrue(c.browserObjects.getActiveObject().isPopup());

		activity.onBackPressed();
		assertEquals(1, c.browserObjects.size());
		// Back on a popup closes it and makes the opener's web view active again.
		assertEquals(opener, web());
	}

	@Test
	public void aLinkFromAnotherAppOpensInANewTab() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/sent")));
		// The sent link opens beside the home tab; each further link adds one more tab.
		assertEquals(2, c.browserObjects.size());
		assertEquals("http://example.com/sent", loaded());

		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/again")));
		assertEquals(3, c.browserObjects.size());
		assertEquals("http://example.com/again", loaded());
	}

	@Test
	public void historyDropDownOpensAnEntry() throws Exception {
		start(null);
		visit("http://a.example/");
		assertTrue(view(R.id.leftButton).performLongClick());
		ListView list = c.urlHistoryList;
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		// Moving the page away first shows that the click below is what loads a.example again.
		web().loadUrl("about:blank");
		list.performItemClick(null, 0, 0);
		assertEquals("http://a.example/", loaded());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void findInPage() throws Exception {
		start(null);
		c.showTextSearch();
		assertEquals(View.VISIBLE, view(R.id.textSearchLayout).getVisibility());
		EditText field = (EditText) view(R.id.searchField);
		field.setText("word");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		view(R.id.nextButton).performClick();
		view(R.id.closeButton).performClick();
		assertEquals(View.GONE, view(R.id.textSearchLayout).getVisibility());
	}

	@Test
	public void tabsAndCookiesAreKeptAcrossARestart() throws Exception {
		start(null);
		view(R.id.plusButton).performClick();
		visit("http://kept.example/");
		c.onCookieReceived("kept.example", "/", "sid", "1", false, false, false, "");
		app.pause();
		// The cookie file is written after pause without blocking it, so its length is polled for
		// up to 2 s (100 × 20 ms). The extra 100 ms lets the write finish.
		File cookies = new File(activity.getFilesDir(), "appsv_cks");
		for (int i = 0; i < 100 && cookies.length() == 0; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		app.stop().destroy();

		// Built without AppStart, so the tabs and cookies must come from what the first activity
		// saved.
		app = Robolectric.buildActivity(PhotonBrowser.class).setup();
		activity = app.get();
		c = activity.controller;
		assertEquals(2, c.browserObjects.size());
		assertEquals(2, strip().getChildCount());
		// The tab opened with the plus button was active at pause and is active again.
		assertEquals(1, c.browserObjects.getActiveObjectIndex());
		assertEquals("http://kept.example/", loaded());
		assertEquals("1", c.getCookieStore().get("kept.example").get("sid").value);
	}

	/** Opens the context menu of a page element of the given hit-test type and picks an item. */
	private void contextMenu(int type, String url, int item) {
		// The hit-test type decides which context menu the page builds, and so what the item index
		// picks.
		shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		web().createContextMenu(menu);
		menu.performIdentifierAction(menu.getItem(item).getItemId(), 0);
	}

	/** Lets a download from the context menu finish and returns the toast it ends with. */
	private String downloaded() throws Exception {
		// Cleared first so an older toast is not taken as this download's. The wait is up to 5 s
		// (250 × 20 ms).
		ShadowToast.reset();
		for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		// The progress dialog must be closed once the download has ended.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void downloadsAndOpenInNewTabFromTheContextMenu() throws Exception {
		start(null);
		// A download the page starts itself is handed to another app as a VIEW intent for its URL.
		shadowOf(web()).getDownloadListener().onDownloadStart("http://example.com/f.zip", "", "", "application/zip", 1);
		assertEquals("http://example.com/f.zip", shadowOf(activity).getNextStartedActivity().getDataString());

		// Port 0 lets the system pick a free port.
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", exchange -> {
			// The body is the request path, so a saved file shows which URL was fetched.
			byte[] body = exchange.getRequestURI().getPath().getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// HttpServer picks the longest context that prefixes the path, so /slow.zip comes here.
		// The 300 ms delay leaves time to cancel its dialog while it runs.
		files.createContext("/slow", exchange -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("slow".getBytes());
			exchange.close();
		});
		files.createContext("/missing", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		files.start();
		String site = "http://127.0.0.1:" + files.getAddress().getPort();
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		folder.mkdirs();
		contextMenu(WebView.HitTestResult.IMAGE_TYPE, site + "/a.png", 0);
		assertEquals("File downloaded", downloaded());
		contextMenu(WebView.HitTestResult.SRC_ANCHOR_TYPE, site + "/b.zip", 1);
		assertEquals("File downloaded", downloaded());
		// The file is named after the URL path with "/" encoded: "/b.zip" is saved as "%2Fb.zip".
		assertEquals("/b.zip", new String(Files.readAllBytes(new File(folder, "%2Fb.zip").toPath())));
		contextMenu(WebView.HitTestResult.SRC_ANCHOR_TYPE, site + "/missing.zip", 1);
		assertEquals("Download error: Server returned HTTP 404 Not Found", downloaded());
		// A download cancelled from its dialog lets the device sleep again
		contextMenu(WebView.HitTestResult.SRC_ANCHOR_TYPE, site + "/slow.zip", 1);
		// The running download holds this wake lock; cancelling must release it.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		ShadowDialog.getLatestDialog().cancel();
		for (int i = 0; i < 250 && lock.isHeld(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertFalse(lock.isHeld());
		files.stop(0);
		assertTrue(new File(folder, "%2Fa.png").exists());

		// On a plain link, item 0 opens it in a new tab.
		contextMenu(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/", 0);
		assertEquals(2, c.browserObjects.size());
		assertEquals("http://link.example/", loaded());
	}

	@Test
	public void topBarHidesAndShows() throws Exception {
		start(null);
		view(R.id.fullScreenButton).performClick();
		assertTrue(c.isTopbarHidden);
		assertEquals(View.VISIBLE, view(R.id.normalScreenButton).getVisibility());
		view(R.id.normalScreenButton).performClick();
		assertFalse(c.isTopbarHidden);
		assertEquals(View.VISIBLE, view(R.id.buttonLayout).getVisibility());
		// A tap on the page hides it again, also after a touch of two fingers was cancelled
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN,
				MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			web().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
		assertTrue(c.isTopbarHidden);
	}

	@Test
	public void sharePageByEmailAndTwitter() throws Exception {
		start(null);
		view(R.id.loveButton).performClick();
		assertEquals(View.VISIBLE, view(R.id.linkMenu).getVisibility());
		view(R.id.emailLink).performClick();
		// The mail intent comes wrapped as EXTRA_INTENT of the started intent, as a chooser
		// carries it.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(c.defaultUrl, email.getStringExtra(Intent.EXTRA_TEXT));
		view(R.id.shareTwitter).performClick();
		assertEquals("https://twitter.com/intent/tweet?url=" + Uri.encode(c.defaultUrl),
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void remoteSessionConnectsToTheServerAndTurnsOff() throws Exception {
		start(null);
		// A secure and a plain cookie of a page seen at a deeper path go to the session, each as set
		CookieManager.getInstance().setCookie("https://deep.example.com/a/b/", "tok=x==; Secure");
		CookieManager.getInstance().setCookie("http://deep.example.com/a/b/", "cart=apple%20pie");
		// The page is seen through a request of the client, at a path under the one the cookies
		// were set for.
		shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), "https://deep.example.com/a/b/c");
		int before = AppStart.server.sessions;
		// The ad view exists only while a remote session is shown.
		assertNull(c.mainLayout.adView);
		c.resumeFlashSession();
		assertNotNull(c.mainLayout.adView);
		// Waits up to 20 s (1000 × 20 ms) for the server to count a new session.
		for (int i = 0; i < 1000 && AppStart.server.sessions == before; i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(AppStart.server.sessions > before);
		assertTrue(c.flashView.isConnected());
		String sent, all = "";
		do {
			sent = new String(AppStart.server.received.poll(10, TimeUnit.SECONDS), "UTF-8");
			// Only messages that begin with "\3sc" are collected. The loop ends once both cookies
			// have arrived, in the same or separate messages.
			all += sent.startsWith("\3sc") ? sent + "\n" : "";
		} while (!all.contains("name=tok") || !all.contains("name=cart"));
		// "x==" is sent with its equals signs kept. A cookie set with no expiry goes as a session
		// cookie.
		assertTrue(all, all.contains("name=tok;value=x==;issecure=true;httponly=false;issession=true;expiry="));
		// The %20 in the cart value reaches the server decoded as a space.
		assertTrue(all, all.contains("name=cart;value=apple pie;issecure=false;"));
		Hashtable<String, Object> entries = new Hashtable<String, Object>();
		// "/a/b" splits into "", "a" and "b", and the host into three parts, hence the counts 3
		// and 3. Cookie t is kept under ".example.com:t".
		c.parseCookies((Hashtable) entries, ".example.com", "deep.example.com".split("\\."), "/a/b".split("/"), 3, 3, "t=1", true);
		Field path = entries.get(".example.com:t").getClass().getField("cookiePath");
		path.setAccessible(true);
		// The stored path gets a trailing slash: "/a/b" becomes "/a/b/".
		assertEquals("/a/b/", path.get(entries.get(".example.com:t")));
		// A character typed on the soft keyboard reaches the server as a key press (type 7, keysym 'a')
		AppStart.server.received.clear();
		((EditText) view(R.id.flashKeyboardText)).append("a");
		byte[] key;
		do
			key = AppStart.server.received.poll(10, TimeUnit.SECONDS);
		while (key != null && key[0] != 7);
		assertEquals('a', key[4]);
		assertEquals(1, key[5]);
		c.stopFlashSession(true);
		idle();
		assertFalse(c.flashView.isConnected());
		// Ending the session removes the ad view it added.
		assertNull(c.mainLayout.adView);
	}

	@Test
	public void aProfileCutOffMidBodyIsFetchedAgain() throws Exception {
		start(null);
		// Waits up to 10 s for the start-up profile fetch to reach state 2, so it cannot race the
		// fetch below.
		for (int i = 0; i < 500 && c.configState != 2; i++) {
			Thread.sleep(20);
			idle();
		}
		ServerSocket cut = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket s = cut.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads the request headers up to the blank line that ends them.
					while (!request.readLine().isEmpty()) {
					}
					// Declares a chunked body and sends a single chunk, then closes without the
					// closing zero chunk, so the body is cut off. Once the socket is closed,
					// accept throws and the thread ends.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\n{}\r\n".getBytes());
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		String site = CommonUtils.baseUrl;
		CommonUtils.baseUrl = "http://127.0.0.1:" + cut.getLocalPort();
		c.fetchConfig();
		// The fetch is marked as running (1) before it returns.
		assertEquals(1, c.configState);
		for (int i = 0; i < 250 && c.configState == 1; i++) {
			Thread.sleep(20);
			idle();
		}
		// baseUrl is static and shared, so it is put back before other tests run.
		CommonUtils.baseUrl = site;
		cut.close();
		// A cut-off body returns the state to 0, which lets the profile be fetched again.
		assertEquals(0, c.configState);
	}

	@Test
	public void aSearchReachesTheTracker() throws Exception {
		start(null);
		// The hit list is static and keeps hits from earlier tests unless cleared.
		Tracker.hits.clear();
		type("red shoes");
		assertFalse(Tracker.hits.isEmpty());
	}

	@Test
	public void pauseResumeAndTrimMemory() throws Exception {
		start(null);
		view(R.id.plusButton).performClick();
		app.pause();
		app.resume();
		// 80 is TRIM_MEMORY_COMPLETE. It frees the web view of the background tab and keeps the
		// active one.
		activity.onTrimMemory(80);
		assertNull(c.browserObjects.get(0).getBrowser());
		assertNotNull(c.browserObjects.get(1).getBrowser());
		strip().getChildAt(0).performClick();
		// Picking the freed tab builds a new web view and loads its page again.
		assertNotNull(c.browserObjects.get(0).getBrowser());
		assertEquals(c.defaultUrl, loaded());
	}
}
