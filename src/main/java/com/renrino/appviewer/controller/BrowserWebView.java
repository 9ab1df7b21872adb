/*
 * A WebView that adds a long-press context menu for images and links and turns raw touches into
 * tap, drag and drag-end calls on a GestureListener. Every touch event is still passed on to the
 * WebView's own handling. Touch state is kept across calls in a finger counter, a drag flag and
 * three coordinate holders. That state is reset when the last finger lifts or the touch is
 * cancelled. Menu clicks go to a ContextMenuItemListener, which reads the activity and
 * tabController fields.
 */
package com.renrino.appviewer.controller;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;

public class BrowserWebView extends WebView {

    /** Context menu item ids */
    static final int CONTEXT_MENU_IMAGE_SAVE = 0;
    /**
     * ContextMenuItemListener switches on these ids, so each must stay distinct from the others.
     */
    static final int WEBVIEW_OPEN_IN_NEW_WINDOW = 1;
    static final int WEBVIEW_DOWNLOAD_FILE = 2;

    /**
     * Package-private so ContextMenuItemListener can reach the activity for downloads and the
     * controller for new tabs.
     */
    Activity activity;
    BrowserViewController tabController;
    /**
     * Goes up on every down action and down on every up, and a cancel sets it to zero; zero means
     * no finger is on the view.
     */
    private int  pointerCount = 0;
    private int maxPointerCount = 0;
    private boolean dragging;

    /**
     * Previous and current hold pointer 0's last two positions and give each drag step; start
     * holds where the first finger went down and gives the drag threshold.
     */
    private MotionEvent.PointerCoords previousCoords = new MotionEvent.PointerCoords();
    private MotionEvent.PointerCoords currentCoords  = new MotionEvent.PointerCoords();
    private MotionEvent.PointerCoords startCoords    = new MotionEvent.PointerCoords();

    private GestureListener gestureListener;

    public BrowserWebView(BrowserViewController tabController, Activity activity, GestureListener listener) {
        super(activity);
        this.activity = activity;
        this.tabController = tabController;
        this.gestureListener = listener;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // The hit test describes what lies under the press; its extra is the image or link URL
        // checked below.
        HitTestResult result = getHitTestResult();

        if (result != null) {
            String url = result.getExtra();

            if (url != null) {
                if (!url.isEmpty()) {
                    // One handler bound to this URL serves every item added below.
                    ContextMenuItemListener myHandler = new ContextMenuItemListener(this, url);

                    // Image hits get a save item and link hits get new-tab and download items; any
                    // other hit type adds no items.
                    if (result.getType() == HitTestResult.IMAGE_TYPE ||
                            result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        menu.setHeaderTitle(result.getExtra());
                        menu.add(Menu.NONE, CONTEXT_MENU_IMAGE_SAVE, Menu.NONE, "Save Image")
                                .setOnMenuItemClickListener(myHandler);
                    } else if (result.getType() == HitTestResult.ANCHOR_TYPE
                            || result.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
                        menu.setHeaderTitle(result.getExtra());
                        menu.add(Menu.NONE, WEBVIEW_OPEN_IN_NEW_WINDOW, Menu.NONE,
                                "Open in new tab").setOnMenuItemClickListener(
                                myHandler);
                        menu.add(Menu.NONE, WEBVIEW_DOWNLOAD_FILE, Menu.NONE, "Download")
                                .setOnMenuItemClickListener(myHandler);
                    }
                }
            }
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Reports only when vertical scrolling was clamped with scrollY at 0, and the WebView's
        // own over-scroll handling still runs afterwards.
        if(scrollY == 0&& clampedY) {
            gestureListener.onOverScrollBottom(this);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount++;
                if (pointerCount > maxPointerCount) {
                    maxPointerCount = pointerCount;
                }
                // Only the first finger sets the start point, so a second finger going down leaves
                // the drag origin where it was.
                if (pointerCount == 1) {
                    event.getPointerCoords(0, startCoords);
                    event.getPointerCoords(0, previousCoords);
                    event.getPointerCoords(0, currentCoords);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture for every finger at once
                pointerCount = 0;
                break;
        }

        // Runs on every event with no pointer left, so a lone up ends the gesture as either a tap
        // or a drag end; a cancelled touch is no tap.
        if (pointerCount == 0) {
            if (!dragging) {
                if (event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                    // A lift that ends a touch without a drag is reported as a tap.
                    gestureListener.onTap(this);
                }
            } else {
                gestureListener.onDragEnd(this);
            }
            maxPointerCount = 0;
            dragging = false;
            handled = super.onTouchEvent(event);
        } else {
            previousCoords.x = currentCoords.x;
            previousCoords.y = currentCoords.y;

            // Always pointer index 0, whichever finger that currently is.
            event.getPointerCoords(0, currentCoords);

            // Movement beyond 10 pixels from the first touch counts as a drag
            if (!dragging &&
                    (startCoords.x - currentCoords.x > 10 || startCoords.x - currentCoords.x < -10 ||
                     startCoords.y - currentCoords.y > 10 || startCoords.y - currentCoords.y < -10)) {
                dragging = true;
            }

            if (dragging) {
                // The deltas are previous minus current, so moving the finger from x 50 to x 58
                // gives dx -8.
                float dx = (previousCoords.x - currentCoords.x);
                float dy = (previousCoords.y - currentCoords.y);

                gestureListener.onDrag(this, dx, dy);
            }

            // The WebView also gets the event, so its own touch handling runs alongside these
            // callbacks.
            handled = super.onTouchEvent(event);
        }

        return handled;
    }
}
