package com.renrino.appviewer.controller;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.renrino.appviewer.BrowserObject;

/**
 * Implementation of the Android WebChromeClient specifically used for this app.
 * 
 */

public class BrowserChromeClient extends WebChromeClient {

	final BrowserViewController controller;
	
	public BrowserChromeClient(BrowserViewController controller) {
		super();
		this.controller = controller;
	}

    @Override
    public void onCloseWindow(WebView window) {
        // The tab index is found by reference comparison. If no object matches, no tab is closed.
        BrowserObject object = controller.browserObjects.getObjectForWebview(window);
        for (int index = 0; index < controller.browserObjects.size(); index++) {
        	if (controller.browserObjects.get(index) == object) {
        		controller.closeTab(index);
        		break;
        		
        	}	
        }
    }
    
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
            boolean isUserGesture, Message resultMsg) {
        final int popupSetting = BrowserSettingsController
                .getPopupSetting();
        boolean handled = false;
        // Setting 0 opens windows on user gestures only, setting 1 always
        if ((popupSetting == 0 && isUserGesture) || popupSetting == 1) {
            // The new tab's WebView must be placed in the transport before sendToTarget. Otherwise
            // the popup has no view to load into.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			BrowserObject active = controller.browserObjects
					.getObjectForWebview(view);
			// Create a new one
			BrowserObject newObject = controller
							.addBrowserObject(active, false, false, null, false);
			// The new object is created from the WebView that requested the window.
			transport.setWebView(newObject.getBrowser());
			resultMsg.sendToTarget();
            handled = true;
            controller.exitFullscreen(true);
        }

        return handled;
    }

    @Override
    public void onHideCustomView() {
        // Hide the flash view.
        if (controller.customView != null) {
            controller.mainLayout.removeView(controller.customView);

            // Only try to call onCustomViewHidden if it is not the chromium
            // provider
            if (controller.customViewCallback != null && !controller.customViewCallback
                    .getClass().getName().contains(".chromium.")) {
            	controller.customViewCallback.onCustomViewHidden();
            }
            controller.customView = null;
            controller.customViewCallback = null;

            controller.mainContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress is ignored when no tab is active.
        if (controller.browserObjects.getActiveObject() == null) {
            return;
        }

        if (controller.browserObjects.getActiveObject().getBrowser() != null &&
        		controller.browserObjects.getActiveObject().getBrowser() == view) {
            // update title and url of the active object
            if (view != null && view.getTitle() != null && !view.getTitle().equals(
            		controller.browserObjects.getActiveObject().getWebtitle())) {
            	controller.browserObjects.getActiveObject().updateLocation(
                        view.getTitle(), view.getUrl());

            }
            // Show the progress bar while loading
            if (newProgress < 100
                    && controller.progressBar.getVisibility() == View.GONE) {
            	controller.progressBar.setVisibility(View.VISIBLE);
            }
            int progress = newProgress;
            // Show the progress 10 ahead
            progress += 10;
            // but cap it at 95 once it would pass 100
            if (progress > 100) {
                progress = 95;
            }
            // Leave the indeterminate state before setting the progress
            if (controller.progressBar.isIndeterminate()) {
            	controller.progressBar.setIndeterminate(false);
            }
            controller.progressBar.setProgress(progress);
        }
        // When the active tab hits 90%, then set visibility to not visible
        if (newProgress >= 90 && controller.browserObjects.getActiveObject().getBrowser() == view) {
        	controller.progressBar.setVisibility(View.GONE);
        	controller.progressBar.setProgress(100);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is kept at a time. Any earlier one is hidden first.
        if (controller.customView != null) {
            onHideCustomView();
        }
        // An active flash session is stopped and disconnected before the custom view takes over
        // the screen.
        if (controller.flashView.isConnected()) {
        	controller.stopFlashSession(true);
        	controller.flashView.disconnect("Custom view shown");
        }
        controller.customView = view;
        // The callback is kept so onHideCustomView can release the view later.
        controller.customViewCallback = callback;
        controller.mainContainer.setVisibility(View.GONE);

        // Add this fullscreen view to the activities view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        view.setLayoutParams(params);

        // Add to the layout
        controller.mainLayout.addView(view, 0);
    }

}
