/*
 * Callbacks that BrowserWebView makes for taps, drag steps, drag ends and over-scroll.
 */
package com.renrino.appviewer.controller;

import android.view.View;

public interface GestureListener {
    void onDrag(View view, float dx, float dy);
    void onDragEnd(View view);
    void onTap(View view);
    void onOverScrollBottom(View view);
}
