/*
 * Holds one cookie's name, host, path, secure flag and value, together with the
 * BrowserViewController it belongs to.
 */
package com.renrino.appviewer.controller;

class CookieEntry {
	public String cookieName;
	public String cookieHost;
	public String cookiePath;
	public boolean cookieSecure;
	public String cookieValue;

	final BrowserViewController owner;
	
	CookieEntry(BrowserViewController controller) {
		this.owner = controller;
	}
}
