package com.renrino.appviewer.controller;

class BookmarkEntry {
	public String cookieName;
	public String cookieHost;
	public String cookiePath;
	public boolean cookieSecure;
	public String cookieValue;

	/**
	 * Controller that created this entry; set once at construction.
	 */
	final BrowserViewController owner;
	
	BookmarkEntry(BrowserViewController controller) {
		this.owner = controller;
	}
}
