/*
 * Runnable posted by ServerResponseHandler.onError when the request itself fails; when run, it
 * repeats the send of the same URL on the same Handler with the next retry count.
 */
package com.renrino.appviewer.billing;

import android.os.Handler;

/**
 * retry sending the purchase data after a failed attempt to send
 */
class RetryPurchaseSendTask implements Runnable {

    final ServerResponseHandler responseHandler;
    private final String purchaseData;
    private final Handler handler;
    private final int retryCount;

    RetryPurchaseSendTask(ServerResponseHandler serverResponseHandler, String purchaseData, Handler handler,
                          int retryCount) {
        responseHandler = serverResponseHandler;
        this.purchaseData = purchaseData;
        this.handler = handler;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        // The incremented count also lengthens the next wait, which ServerResponseHandler computes
        // as (retryCount + 1) * 10 seconds.
        responseHandler.iabHelper.sendPurchaseData(purchaseData, handler, retryCount + 1);
    }
}
