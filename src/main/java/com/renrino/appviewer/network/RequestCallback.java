package com.renrino.appviewer.network;

import android.graphics.Bitmap;

/**
 * Implementers for sending async requests callback
 *
 */
public interface RequestCallback {
	
	/**
	 * When async request has started.
	 * @param request the active request
	 */
	void onStarted(AsyncHttpRequest request);
	/**
	 * When async request has successfully retrieved generic link content
	 * without any errors.
	 * @param request the active request
	 * @param text the received link target content
	 */
	void onTextLoaded(AsyncHttpRequest request,String text);
	/**
	 * When async request has successfully retrieved data(BMP)  
	 * without any errors.
	 * @param request the active request
	 * @param image the received data BMP content
	 */
	void onBitmapLoaded(AsyncHttpRequest request,Bitmap image);
	/**
	 * When async request has errored out (place for error handling)
	 * @param request the active request
	 * @param ex the received error exception
	 */
	void onError(AsyncHttpRequest request, Exception ex);
}
