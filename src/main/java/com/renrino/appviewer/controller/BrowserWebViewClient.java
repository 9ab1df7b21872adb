/*
 * Handles WebView callbacks for a BrowserViewController, reading and changing its shared state
 * directly: browserObjects, the progress bar, the stop and refresh buttons, the URL field, the
 * history list, the ad-block list and the search template. Page start and finish set each tab's
 * loading flag, and only for the active tab's view they swap the progress and button visibility
 * and update the URL field. A failed load of a non-web scheme is handed to another app, and a
 * failed host lookup becomes a search. Authentication and certificate problems become dialogs that
 * resolve the handler. Store links are opened outside the WebView, and each parsable request URL
 * is recorded in domainsVisited before an optional ad-block check.
 */
package com.renrino.appviewer.controller;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.renrino.appviewer.BrowserObject;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;
import com.renrino.appviewer.utils.CommonUtils.StoreTypes;
import com.renrino.vpn.R;

import java.net.URL;
import java.util.List;

class BrowserWebViewClient extends WebViewClient {

	final BrowserViewController owner;
	
	BrowserWebViewClient(BrowserViewController controller) {
		super();
		this.owner = controller;
	}
	/** 
	 * Inform the host application that a page has finished loading.
	 */
	@Override
	public void onPageFinished(WebView view, String urlString) {
		// The loading flag is cleared on whichever tab owns this view, even when that tab is in
		// the background.
		BrowserObject currentObject = owner.browserObjects.getObjectForWebview(view);
		if(currentObject != null) {
			currentObject.isLoading = false;
		}

		// Progress and the button swap change only when the finished view belongs to the active
		// tab.
		if (owner.browserObjects.getActiveObject().getBrowser() != null && owner.browserObjects.getActiveObject().getBrowser() == view) {
			owner.progressBar.setVisibility(View.GONE);
			owner.stopButton.setVisibility(View.GONE);
			owner.refreshButton.setVisibility(View.VISIBLE);
		}

		// Every tab whose view is this one gets its title and URL updated, except tabs in flash
		// mode.
		for (BrowserObject next : owner.browserObjects) {
			if (next == null || next.getBrowser() == null || next.getBrowser() != view) continue;

			if (next.isFlashMode()) continue;

			if (owner.browserObjects.getActiveObject() == next) {
				owner.updateUrlField(view.getUrl());
			}
			owner.urlHistoryList.setVisibility(View.GONE);

			next.updateLocation(view.getTitle(), view.getUrl());
		}

		owner.startDelayedTask(false);
		
		
		// Pushes cookies the page set to persistent storage.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
		owner.updateFlashAds();

		CommonUtils.logDebug("Start page :" + view.getTitle());

		BrowserObject currentObject = owner.browserObjects.getObjectForWebview(view);
		
		if(currentObject != null) {
			currentObject.isLoading = true;
		}
		
		// Until the page reports a title, the active tab's location is set to an empty title with
		// the new URL.
		if (owner.browserObjects.getActiveObject().getBrowser() != null && owner.browserObjects.getActiveObject().getBrowser() == view) {
			owner.progressBar.setVisibility(View.VISIBLE);
			owner.progressBar.setIndeterminate(false);
			owner.stopButton.setVisibility(View.VISIBLE);
			owner.refreshButton.setVisibility(View.GONE);
			owner.browserObjects.getActiveObject().updateLocation("", urlString);
			owner.updateUrlField(urlString);
		}

	}

	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		CommonUtils.logDebug("Web error code:"+errorCode + "Failing url:"+failingUrl);
		
		// Errors from market: links are ignored, because shouldOverrideUrlLoading already sent
		// those to another app.
		if(failingUrl != null && failingUrl.startsWith("market:")) {
			return;
		}

		try {
			// Anything that isn't a web URL and has a scheme other than http or https is offered
			// to an app that can view it. When one app or more can take the intent, the tab steps
			// back and no further error handling runs. Any exception here falls through to the
			// network check.
			if (!Patterns.WEB_URL.matcher(failingUrl).matches()) {
				Uri uri = Uri.parse(failingUrl);
				if(!uri.getScheme().equals("http") && !uri.getScheme().equals("https")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					PackageManager packageManager = owner.mainLayout.getContext().getPackageManager();
					List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
					boolean isIntentSafe = activities.size() > 0;
					if(isIntentSafe) {
						owner.mainLayout.getContext().startActivity(intent);
						if(owner.browserObjects.getObjectForWebview(view) != null)
							owner.browserObjects.getObjectForWebview(view).goBack();
						return;
					}
				}		
			}
		} catch(Exception ex) {
			
		}
		
		// With no network, the only response is an informational dialog, shown only while the
		// activity isn't finishing.
		if(!owner.isNetworkAvailable()) {
			AlertDialog alertDialog = new AlertDialog.Builder(owner.activity)
			.setTitle("Internet not available")
			.setMessage("Internet is currently not available on this device. Please check your network connection and try again")
			.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.create();
			
			if (!owner.activity.isFinishing()) {
				alertDialog.show();
			}
		}
		else {
			try {
			URL host = new URL(owner.searchUrlTemplate);
			if((errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) && failingUrl != null) {
				boolean isHostName = failingUrl.contains(host.getHost());
				if(!isHostName) {
					String searchUrl = owner.searchUrlTemplate.replace("{search}", failingUrl.replaceFirst("http://", "").replaceFirst("https://","").replaceAll("/", " "));			
			        CommonUtils.trackEvent(EventCategory.UI, EventAction.Search, "ErrorSearch");
			        CommonUtils.trackSearch(failingUrl, owner.browserObjects.getActiveObject().isFlashMode());
					owner.loadUrlInput(searchUrl);
				}
				else {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			} catch(Exception ex) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
		
	}

	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
		// Saved credentials are used only when the handler allows them and both the username and
		// password are present. Otherwise the user is asked through the login layout.
		if (handler.useHttpAuthUsernamePassword()) {
			String[] cred = view.getHttpAuthUsernamePassword(host, realm);
			if (cred != null && cred[0] != null && cred[1] != null) {
				handler.proceed(cred[0], cred[1]);
				return;
			}
		} 
		
		Context context = owner.mainLayout.getContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View loginView = inflater.inflate(R.layout.login, null);
		
		AlertDialog dialog =  new AlertDialog.Builder(owner.activity)
		.setTitle("Authentication required")
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		})
		.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText txtUserName = (EditText)loginView.findViewById(R.id.txtUsername);
				EditText txtPassword = (EditText)loginView.findViewById(R.id.txtPassword);
				handler.proceed(txtUserName.getText().toString(), txtPassword.getText().toString());
								
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				handler.cancel();
			}
		})
		
		.create();
		
		
		// Whichever button is pressed, or if the dialog is cancelled, the handler is either
		// cancelled or proceeded, so the request is never left hanging.
		dialog.setView(loginView);
		if (!owner.activity.isFinishing()) {
			dialog.show();
		}
		
	}
	
	@Override
	public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {		
		super.onReceivedLoginRequest(view, realm, account, args);
	}
	
	
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		// Builds one message from every error flag set on the certificate. When none of the
		// checked flags is set, a generic sentence is used instead.
		StringBuilder errorString = new StringBuilder();
		
		if (error.hasError(SslError.SSL_DATE_INVALID)) {
			errorString.append("The date of the certificate is invalid. ");
		}
		
		if (error.hasError(SslError.SSL_EXPIRED)) {
			errorString.append("The certificate has expired on " + error.getCertificate().getValidNotAfterDate().toString());
		}

		if (error.hasError(SslError.SSL_IDMISMATCH)) {
			errorString.append("The name of the certificate " + error.getCertificate().getIssuedTo().getCName() + " does not match the site you are visiting. ");
		}

		if (error.hasError(SslError.SSL_INVALID)) {
			errorString.append("There is some general error with the certificate. ");
		}
		
		if (error.hasError(SslError.SSL_NOTYETVALID)) {
			errorString.append("The certificate is not yet valid. It is valid from " + error.getCertificate().getValidNotBeforeDate().toString() );
		}
		
		if (error.hasError(SslError.SSL_UNTRUSTED)) {
			errorString.append("The certificate authority " + error.getCertificate().getIssuedBy().getCName() + " is not trusted. ");
		}
		
		if (errorString.length() == 0) {
			errorString.append("Some error has occurred with the certificate. ");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity).setTitle("SSL Error")
		.setMessage("Web site you are trying to visit - " + error.getUrl() + " has an SSL Error - " + errorString.toString() + "Do you want to continue?")
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				handler.cancel();
			}
		})
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				handler.proceed();
			}
		});
		
		// A finishing activity can't show the dialog, so the request is cancelled rather than left
		// waiting.
		if (owner.activity.isFinishing()) {
			handler.cancel();
		} else {
			builder.show();
		}		
		
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url != null && url.startsWith("market:")) {
			//market url
			CommonUtils.logDebug("WebView url:" + view.getUrl() +" Current url:"+url);
			
			owner.goBack();
			
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.owner.activity.startActivity(intent);
		}
		
		else if(url != null && url.startsWith("amzn://apps/android?")) {
			CommonUtils.logDebug("WebView url:" + view.getUrl() +" Current url:"+url);
			
			owner.goBack();
			
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.owner.activity.startActivity(intent);
		}
		
		else if(url != null && url.startsWith("http://www.amazon.com/gp/mas/dl/android?") && CommonUtils.getStoreType() == StoreTypes.AMAZON) {
			owner.goBack();
			
			String amazonUrl = url.substring("http://www.amazon.com/gp/mas/dl/android?".length());
			amazonUrl = "amzn://apps/android?" + amazonUrl;
			try {
			Uri uri = Uri.parse(amazonUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.owner.activity.startActivity(intent);
			} catch(Exception ex) {
				CommonUtils.logDebug("Amazon url convert error:" + ex.getMessage());
			}
		}
		else {
			if(url != null && (url.startsWith("https://play.google.com/store/apps") || url.startsWith("http://play.google.com/store/apps"))) {
				CommonUtils.logDebug("WebView 1 url:" + view.getUrl());
				try {
					String marketUrl = "market://details?id=" + url.replace("http://play.google.com/store/apps/details?id=", "").replace("https://play.google.com/store/apps/details?id=", "");
					
					owner.goBack();
					Uri uri = Uri.parse(marketUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					this.owner.activity.startActivity(intent);
					
				} catch(ActivityNotFoundException ex) {  }
			}
			
		}
		
		return false;
	}
	
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// A URL that can't be parsed skips recording and blocking and gets the default response.
		WebResourceResponse response = null;

		URL requestUrl = null;
		try {
			requestUrl = new URL(url);
		} catch (Exception ex) {
			response = super.shouldInterceptRequest(view, url);
			return response;
		}

		try
		{
			String base = requestUrl.getHost().toLowerCase().trim();
			String path = requestUrl.getPath();
			if (path == null || path.isEmpty())
			{
				path = "/";
			}
			if (!path.endsWith("/"))
			{
				path += "/";
			}

			// WebView calls this method off the UI thread, so access to the shared map is
			// synchronized on the map itself.
			synchronized (owner.browserObjects.domainsVisited)
			{
				String key = base + ":" + path;
				String existingVal = owner.browserObjects.domainsVisited.get(key);
				if (existingVal == null)
				{
					owner.browserObjects.domainsVisited.put(key, "");
				}
			}

			boolean isExpired = CommonUtils.isExpired();
			int adBlockSetting = BrowserSettingsController.getAdBlockSetting();

			// listed domains are only blocked when the app has not expired and the setting is 0
			if (isExpired || adBlockSetting != 0)
			{
				return super.shouldInterceptRequest(view, url);
			}

			// The host is looked up as-is. A listed host gets an empty text/html response with no
			// body stream instead of the real content.
			if (owner.adBlockList.contains(base))
			{
				response = new WebResourceResponse("text/html", "UTF-8", null);
				CommonUtils.logDebug("blocked domain - " + base);
			}
			else
			{
				response = super.shouldInterceptRequest(view, url);
			}
		} catch (Exception ex) {
			response = super.shouldInterceptRequest(view, url);
		}
		return response;
	}
	
}
