package com.renrino.appviewer.controller;

/**
 * Callbacks from the browser controller for navigation, tab and page events.
 */
public interface BrowserActionListener {
    void onNavigateForward();
    void onNavigateBack();
    void onConnectionLost();
    void onNewTab();
    void onCloseTab();
    void onGoHome();
    void onReload();
    /**
     * Scroll offsets are given with the content size so listeners can compute a position.
     */
    void onScrollChanged(int scrollH, int scrollV, int contentH, int contentV);
    void onTabSelected(RemoteViewBrowser wv);
    void onUrlLoad(RemoteViewBrowser wv, String url);
    void onDownloadRequested(RemoteViewBrowser wv, String url, String contentType, String contentDisposition);
    /**
     * The rotation flag lets listeners tell a reload caused by rotation from a normal load.
     */
    void onPageLoaded(RemoteViewBrowser wv, String url, boolean isRotating);
    void onWindowOpened(String url, String author, String license, String mimeType, boolean isRotating, boolean isLandscape, boolean isZoom, String compatMode);
    void onTitleChanged(RemoteViewBrowser wv, String title);
}
