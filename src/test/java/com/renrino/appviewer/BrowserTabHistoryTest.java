package com.renrino.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The history a tab keeps as its pages load: back, forward, redirects and branching.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabHistoryTest {

	private WebView webView;
	private BrowserObject tab;

	@Before
	public void setUp() {
		BrowserObjects tabs = new BrowserObjects();
		tabs.setDelegate(new TabFolder(RuntimeEnvironment.getApplication(), null));
		webView = new WebView(RuntimeEnvironment.getApplication());
		tab = tabs.get(tabs.add(null, null, webView, "New Tab", "", false, null, false));
	}

	/** Loads a page as one the user stayed on, past the redirect window. */
	private void visit(String url) throws Exception {
		tab.updateLocation(url, url + "/");
		Field last = BrowserObject.class.getDeclaredField("lastHistoryUpdate");
		last.setAccessible(true);
		last.setLong(tab, 0);
	}

	private String lastLoaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void backAndForwardWalkTheHistory() throws Exception {
		visit("a");
		visit("b");
		visit("c");
		assertTrue(tab.goBack());
		assertEquals("b/", lastLoaded());
		assertTrue(tab.goBack());
		assertEquals("a/", lastLoaded());
		assertFalse(tab.goBack());
		tab.goForward();
		assertEquals("b/", lastLoaded());
	}

	@Test
	public void aNewPageAfterBackDropsTheForwardEntries() throws Exception {
		visit("a");
		visit("b");
		visit("c");
		tab.goBack();
		tab.updateLocation("b", "b/");
		visit("d");
		assertEquals(3, tab.getHistoryList().size());
		assertEquals("d/", tab.getHistoryList().get(0).getWeburl());
		assertEquals("b/", tab.getHistoryList().get(1).getWeburl());
	}

	@Test
	public void aRedirectRewritesTheNewestEntry() throws Exception {
		visit("a");
		tab.updateLocation("b", "b/");
		tab.updateLocation("c", "c/");
		assertEquals(2, tab.getHistoryList().size());
		assertEquals("c/", tab.getHistoryList().get(0).getWeburl());
		assertEquals("a/", tab.getHistoryList().get(1).getWeburl());
	}
}
