package com.renrino.appviewer.controller;

class BookmarkEntry {
	public String title;
	public String url;
	public String path;
	public boolean isFolder;
	public String subtitle;

	/**
	 * Controller that created this entry; set once at construction.
	 */
	final BrowserViewController owner;
	
	BookmarkEntry(BrowserViewController controller) {
		this.owner = controller;
	}
}
