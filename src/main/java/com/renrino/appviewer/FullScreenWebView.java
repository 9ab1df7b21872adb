/*
 * Shows a full-screen overlay whose web page is served from a zip archive in the app's files
 * directory, with a row of buttons below it. loadArchive opens the archive, builds the views and
 * starts loading the page. It also makes this view the activity's back-press handler and remembers
 * the previous one. Requests to the host richdialog.example are answered from the archive, and the
 * path "do" passes its action to actionListener. Closing, pressing a button and a "do" request
 * each remove the view, close the archive and restore the previous handler.
 */
package com.renrino.appviewer;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renrino.vpn.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FullScreenWebView extends RelativeLayout {

	public FullScreenWebView(MainActivity activity) {
		super(activity);
		this.activity = activity;
	}

	MainActivity activity;
	/**
	 * Handler active before loadArchive; every way of leaving puts it back.
	 */
	FullScreenWebView previousView;
	private WebView webView;
	public ActionListener actionListener;
	private LinearLayout buttonBar;
	/**
	 * Opened by loadArchive, read by the request interceptor, closed when the overlay leaves.
	 */
	ZipFile zipFile;
	
	/**
	 * The view must still have a parent; an error closing the archive is ignored, so the handler
	 * is still restored.
	 */
	public void close() {
		((ViewGroup)this.getParent()).removeView(FullScreenWebView.this);
	    try {			
			zipFile.close();
		} catch (IOException e) {
		}
		activity.backPressHandler = previousView;		
	}
	
	/**
	 * Needs a successful loadArchive first, since buttonBar is created there. A click leaves like
	 * close, then runs runnable if one was given.
	 */
	public void addButton(String title, final Runnable runnable) {
		Button button = new Button(getContext());
		button.setText(title);
		button.setBackgroundResource(android.R.color.holo_blue_light);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ViewGroup)FullScreenWebView.this.getParent()).removeView(FullScreenWebView.this);				
    		    try {			
    				zipFile.close();
    			} catch (IOException e) {
    			}
				activity.backPressHandler = previousView;
				
				if(runnable != null) {
					runnable.run();
				}
			}
		});
		// Weight 1 splits the bar's width evenly; margins are 20 dp in pixels, e.g. 40 at density
		// 2.0.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		float scale = activity.getResources().getDisplayMetrics().density;
		params.leftMargin = (int) (20.0f * scale);
		params.rightMargin = (int) (20.0f * scale);
		params.bottomMargin = (int) (20.0f * scale);
		button.setLayoutParams(params);
		buttonBar.addView(button);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public boolean loadArchive(String filename) {
		// On failure, false is returned before any view is added.
		try {				
			zipFile = new ZipFile(getContext().getFilesDir().getAbsolutePath() + "/" + filename);
		} catch (Exception e1) {
			return false;
		}
		
		RelativeLayout background = new RelativeLayout(getContext());
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		// The page area fills the view above the button bar, found by its id.
		layoutParams.addRule(ABOVE, R.id.fullScreenWebViewButtonBar);
		background.setLayoutParams(layoutParams);		                    
		this.addView(background);
		
		webView = new WebView(getContext());
		
		webView.setId(R.id.fullScreenWebViewWebView);
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		this.setBackgroundColor(Color.WHITE);
		webView.getSettings().setEnableSmoothTransition(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
		// JavaScript runs but file access is off; the two file-URL settings exist only from Jelly
		// Bean, hence the version check.
		webView.getSettings().setAllowFileAccess(false);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
			
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(false);
		background.addView(webView);
		
		webView.setWebViewClient(new WebViewClient() {
			// Serves the page files from the archive; the "do" path hands its action to the listener.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				try {
					Uri uri = Uri.parse(url);
					// Other hosts return null and load normally; a URL without a host throws and
					// gets the empty response.
					if(uri.getHost().equals("richdialog.example")) {
						InputStream inputStream = null;
						String mime = "application/octet-stream";
						String encoding = "utf-8";
						String path = uri.getPath();
						// Strips the slash so paths match entry names, e.g. "/index.html" becomes
						// "index.html".
						if(path.startsWith("/")) {
							path = path.substring(1);
						}
						if(path.equalsIgnoreCase("do")) {
							final String action = uri.getQueryParameter("action");
							if(actionListener != null) {
								// The interceptor doesn't run on the UI thread, so removal and the
								// listener call go through the view's handler.
								Handler handler = getHandler();
								handler.post(new Runnable() {									
									@Override
									public void run() {
										((ViewGroup)FullScreenWebView.this.getParent()).removeView(FullScreenWebView.this);
						    			try {			
						    				zipFile.close();
							    		} catch (IOException e) {
							    		}
										activity.backPressHandler = previousView;
										actionListener.onAction(action);
									}
								});
							}
							// A blank page is returned at once; with no listener the overlay stays
							// open.
							ByteArrayInputStream bis = new ByteArrayInputStream(
									"<html><body></body></html>".getBytes());
							return new WebResourceResponse("text/html", "utf-8", bis);
						}
						ZipEntry entry = zipFile.getEntry(path);
						if(entry==null) {
							throw new Exception("unknown file");
						}						
						inputStream = zipFile.getInputStream(entry);
						// The type follows the ending of the whole URL; anything else goes out as
						// octet-stream with utf-8.
						if(url.endsWith(".html") || url.endsWith(".htm")) {
							mime = "text/html";
							encoding = "utf-8";
						} else if(url.endsWith(".png")) {
							mime = "image/png";
							encoding = null;
						} else if(url.endsWith(".jpg")) {
							mime = "image/jpeg";
							encoding = null;
						} else if(url.endsWith(".css")) {
							mime = "text/css";
							encoding = "utf-8";											
						} 
						return new WebResourceResponse(mime, encoding, inputStream);							
					}
				} catch (Exception e) {
					// A missing entry or any other failure gives an empty body instead of a
					// network load.
					ByteArrayInputStream bis = new ByteArrayInputStream(new byte[0]);
					return new WebResourceResponse("application/octet-stream", null, bis); 
				}
				return null;
			}			
		});
		// Loaded after the client is set so the first request is served from the archive.
		webView.loadUrl("http://richdialog.example/index.html");
		
		buttonBar = new LinearLayout(getContext());
		buttonBar.setId(R.id.fullScreenWebViewButtonBar);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		float scale = activity.getResources().getDisplayMetrics().density;
		layoutParams.leftMargin = (int) (20.0f * scale);
		layoutParams.rightMargin = (int) (20.0f * scale);
		layoutParams.bottomMargin = (int) (20.0f * scale);
		// Pinned to the bottom with 20 dp margins at the sides and bottom.
		layoutParams.addRule(ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		buttonBar.setLayoutParams(layoutParams);
		
		this.addView(buttonBar);
			                
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						
		setLayoutParams(layoutParams);
		// Saved before this view takes over, so leaving can hand it back.
		this.previousView = activity.backPressHandler;
		activity.backPressHandler = this;
		return true;
	}
}
