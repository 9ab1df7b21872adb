package com.renrino.appviewer.controller;

/**
 * Callbacks from the remote view to the browser controller for the remote session, its tabs,
 * cookies, keyboard and touches.
 */
public interface BrowserActionListener {
    void onShowKeyboard();
    void onRemoteTouch();
    void onKeyboardRequested();
    void onFullscreenRequested();
    void onMouseModeRequested();
    void onSessionStarting();
    void onHideKeyboard();
    /**
     * The new size is given with the old one.
     */
    void onSizeChanged(int w, int h, int oldw, int oldh);
    /**
     * Session callbacks pass the remote view they concern, so one listener can serve several
     * views.
     */
    void onSessionConnected(RemoteViewBrowser view);
    void onSessionStopped(RemoteViewBrowser view, String reason);
    /**
     * tabId is the key that onRemoteTabLoading later uses for the same remote tab.
     */
    void onRemoteTabOpened(RemoteViewBrowser view, String tabId, String title, String url);
    /**
     * True while the remote tab loads, false once it has loaded.
     */
    void onRemoteTabLoading(RemoteViewBrowser view, String tabId, boolean loading);
    void onCookieReceived(String domain, String path, String name, String value, boolean isHttpOnly, boolean isSecure, boolean hasExpire, String expires);
    void onTitleChanged(RemoteViewBrowser wv, String title);
}
