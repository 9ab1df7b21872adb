/*
 * Callback for one GET of the purchase URL built by IabHelper. A reply of "true", in any case,
 * confirms the purchase through the activity's controller, while a transport error or any other
 * reply schedules a retry on the given Handler. Each attempt gets a new handler object carrying
 * its attempt number, so the count passes from object to object through the retry tasks rather
 * than living in shared state. Attempts stop once the count reaches 20.
 */
package com.renrino.appviewer.billing;

import android.graphics.Bitmap;
import android.os.Handler;

import com.renrino.appviewer.network.AsyncHttpRequest;
import com.renrino.appviewer.network.RequestCallback;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;

class ServerResponseHandler implements RequestCallback {

    final IabHelper iabHelper;
    /**
     * Zero-based number of this attempt; the first send from sendPurchasesToServer uses 0.
     */
    private final int retryCount;
    private final Handler handler;
    private final String purchaseData;

    ServerResponseHandler(IabHelper iabHelper, int retryCount, Handler handler, String purchaseData) {
        this.iabHelper = iabHelper;
        this.retryCount = retryCount;
        this.handler = handler;
        this.purchaseData = purchaseData;
    }

    @Override
    public void onStarted(AsyncHttpRequest request) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renrino.appviewer.network.RequestCallback#onBitmapLoaded(com.
     * renrino .appviewer.network.AsyncHttpRequest, android.graphics.Bitmap)
     */
    @Override
    public void onBitmapLoaded(AsyncHttpRequest request, Bitmap bitmap) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renrino.appviewer.network.RequestCallback#onError(com.renrino
     * .appviewer.network.AsyncHttpRequest, java.lang.Exception)
     */
    @Override
    public void onError(AsyncHttpRequest request, Exception error) {
        CommonUtils.logDebug("error sending purchase data to server - " + error.getMessage());
        CommonUtils.trackEvent(EventCategory.System, EventAction.Diagnostics, "FailedToCommunicateBuyWithAVServer - "
                + error.getMessage());
        // Counts 0 to 19 schedule another try, so at most twenty retries follow the first attempt.
        // The delay grows linearly: count 0 waits 10 seconds and count 19 waits 200 seconds.
        if (retryCount < 20) {
            handler.postDelayed(new RetryPurchaseSendTask(this, purchaseData, handler, retryCount),
                    (retryCount + 1) * 10 * 1000);
        } else {
            CommonUtils.logDebug("too many tries sending purchase data, giving up");
            CommonUtils.trackEvent(EventCategory.System, EventAction.Diagnostics,
                    "FailedToCommunicateBuyWithAVServerGiveup");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renrino.appviewer.network.RequestCallback#onTextLoaded(com.renrino
     * .appviewer.network.AsyncHttpRequest, java.lang.String)
     */
    @Override
    public void onTextLoaded(AsyncHttpRequest request, String text) {
        // A null reply, or any text other than "true", counts as a rejection. It follows the same
        // retry and give-up path as a transport error, but through a different task class.
        if (text != null && text.equalsIgnoreCase("true")) {
            CommonUtils.logDebug("server responded to purchase data");

            iabHelper.activity.controller.onPurchaseConfirmed();
        } else {
            CommonUtils.logDebug("error sending purchase data to server - server did not respond with true");
            CommonUtils.trackEvent(EventCategory.System, EventAction.Diagnostics,
                    "FailedToCommunicateBuyWithAVServer - " + text);
            if (retryCount < 20) {
                handler.postDelayed(new RetryPurchaseSendAfterFailureTask(this, purchaseData, handler, retryCount),
                        (retryCount + 1) * 10 * 1000);
            } else {
                CommonUtils.logDebug("too many tries sending purchase data, giving up");
                CommonUtils.trackEvent(EventCategory.System, EventAction.Diagnostics,
                        "FailedToCommunicateBuyWithAVServerGiveup");
            }
        }
    }
}
