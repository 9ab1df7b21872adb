/*
 * Acts on an item chosen from a BrowserWebView context menu, using the URL captured when that menu
 * was built. Save and download both start a FileDownloadTask on the owner's activity. Open in new
 * tab looks up the owner's browser object, adds a browser object through the tab controller and
 * loads the URL. Every click is reported as consumed.
 */
package com.renrino.appviewer.controller;

import android.os.Message;
import android.view.MenuItem;

import com.renrino.appviewer.BrowserObject;
import com.renrino.appviewer.FileDownloadTask;

/**
 * Handles clicks on the web view's context menu items
 *
 *
 */
class ContextMenuItemListener implements MenuItem.OnMenuItemClickListener {
    private final String url;
    final BrowserWebView owner;

    ContextMenuItemListener(BrowserWebView owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // Both ids share one path, so saving an image and downloading a link behave the same.
            case BrowserWebView.CONTEXT_MENU_IMAGE_SAVE:
            case BrowserWebView.WEBVIEW_DOWNLOAD_FILE:
                if (url != null) {
                    new FileDownloadTask(owner.activity)
                            .execute(url);
                }
                break;
            case BrowserWebView.WEBVIEW_OPEN_IN_NEW_WINDOW:
                final Message m = new Message();
                m.obj = null;

                final BrowserObject object = owner.tabController.browserObjects.getObjectForWebview(owner);
                owner.tabController.addBrowserObject(object, false, false, null, false);
                owner.tabController.loadUrlInput(url);
                break;
        }
        return true;
    }
}
