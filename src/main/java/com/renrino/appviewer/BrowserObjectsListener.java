/*
 * Callbacks fired by a BrowserObjects collection when a browser is selected, replaced, added or
 * closed.
 */
package com.renrino.appviewer;

public interface BrowserObjectsListener {
	public void onBrowserSelected(BrowserObjects source, int index);
	public void onBrowserReplaced(BrowserObjects source, int i, BrowserObject updated);
	public void onBrowserAdded(BrowserObjects source, BrowserObject added);
	public void onBrowserClosed(BrowserObjects source, int index);
}
