/*
 * Posted to the request's handler to pass downloaded text to onTextLoaded, reading the listener
 * from owner when it runs.
 */
package com.renrino.appviewer.network;

/**
 * Delivers loaded response text to the request's listener
 */

class TextLoadedRunnable implements Runnable {
	private final AsyncHttpRequest owner;
	private final AsyncHttpRequest request;
	private final String text;

	TextLoadedRunnable(AsyncHttpRequest owner, AsyncHttpRequest request, String text) {
		this.owner = owner;
		this.request = request;
		this.text = text;
	}

	@Override
	public void run() {
		owner.listener.onTextLoaded(request, text);
	}
}
