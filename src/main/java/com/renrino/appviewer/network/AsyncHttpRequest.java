/*
 * Runs one HTTP request on a worker thread started by RequestThrottler and reports its progress
 * through a RequestCallback. Each callback is posted to the given Handler, so it runs on that
 * handler's thread. request stores the method code, URL and body and enqueues the object. run
 * later sends the request and reads the answer either as concatenated text or as a decoded Bitmap.
 * It then shuts the client down and frees its throttler slot.
 */
package com.renrino.appviewer.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.renrino.appviewer.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Responsible for sending generic async HTTP requests via non-blocking thread approach.
 *
 */

public class AsyncHttpRequest implements Runnable {
	
	RequestCallback listener;
	private Handler handler;
	private HttpClient client;
	
	private int method;	//get
	private String url;
	private String body;
	
	public AsyncHttpRequest(Handler handler, RequestCallback listener) {
		super();
		this.handler = handler;
		this.listener = listener;
	}
	
	private void readTextResponse(HttpEntity en) {		
		try (BufferedReader in = new BufferedReader(new InputStreamReader(en.getContent()))) {
			String data = "";
			String nextLine;
			while((nextLine = in.readLine()) != null) {
				// Lines are joined without their line breaks, so a body of "a\nb" arrives as "ab".
				data += nextLine;
			}
			
			handler.post(new TextLoadedRunnable(AsyncHttpRequest.this, AsyncHttpRequest.this, data));
		}
		catch (final Exception e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(AsyncHttpRequest.this, e);
				}
			});
		}			
	}
	
	private void readBitmapResponse(HttpEntity en) throws IOException {
		// Buffering reads the whole body into memory before decoding; if BitmapFactory cannot
		// decode it, the callback receives null.
		HttpEntity buff = new BufferedHttpEntity(en);
		final Bitmap bitmap = BitmapFactory.decodeStream(buff.getContent());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBitmapLoaded(AsyncHttpRequest.this, bitmap);
			}
		});
	}
	
	/**
	 * The fields are set before enqueueing because the worker thread reads them later in run.
	 */
	public void request(int method, String url, String body) {
		this.method = method;
		this.url = url;
		this.body = body;
		RequestThrottler.getInstance().enqueue(this);
	}
		
	public void requestGet(String url) {
		this.request(0, url, null);
	}

	@Override
	public void run() {
		CommonUtils.logDebug("Running Async HTTP...");
		
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStarted(AsyncHttpRequest.this);
				}
			});
			
			this.client = new DefaultHttpClient();
			HttpParams p = this.client.getParams();
			// Sets the socket read timeout to 25000 ms, so 25 seconds without data makes the call
			// fail and onError is reported.
			HttpConnectionParams.setSoTimeout(p, 25000);
			
			try {
				HttpResponse response = null;
				
				// 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE, 4 = image GET
				switch (this.method) {
					case 0: {
						HttpGet get = new HttpGet(this.url);
						response = this.client.execute(get);
					} break;
					case 1: {
						HttpPost post = new HttpPost(this.url);
						HttpEntity en = new StringEntity(this.body);
						post.setEntity(en);
						response = this.client.execute(post);
					} break;
					case 2: {
						HttpPut put = new HttpPut(this.url);
						HttpEntity en = new StringEntity(this.body);
						put.setEntity(en);
						response = this.client.execute(put);
					} break;
					case 3: {
						HttpDelete delete = new HttpDelete(this.url);
						response = this.client.execute(delete);
					} break;
					case 4: {
						HttpGet get = new HttpGet(url);
						response = this.client.execute(get);
						
						HttpEntity en = response.getEntity();
						readBitmapResponse(en);
					} break;
					// Any code outside 0..4 sends nothing and produces no result callback, only
					// onStarted.
					default:
						break;
				}
				
				// Codes 0 to 3 deliver the body as text; code 4 was already delivered as a bitmap
				// inside its case.
				if (method < 4) {
					try {
						HttpEntity responseEntity = response.getEntity();
						readTextResponse(responseEntity);						
					}
					catch (Exception e) {
					}
				}
			}
			catch (final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onError(AsyncHttpRequest.this, e);
					}
				});
			}
			
			// Freeing the slot last lets RequestThrottler start the next queued request only after
			// this one's connection is closed.
			this.client.getConnectionManager().shutdown();
			RequestThrottler.getInstance().onTaskFinished(this);
		}
		catch (final Exception e) {
			// Reached when setup outside the inner try fails; the error is logged and still
			// reported to the listener.
			CommonUtils.logDebug("Unexpected exception in asyncconnection - " + e.getMessage());
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(AsyncHttpRequest.this, e);
				}
			});
		}
	}
}
