/*
 * Runnable posted by ServerResponseHandler.onTextLoaded when the server's reply is not "true".
 * When run, it resends the same request URL through IabHelper.sendPurchaseData on the same
 * Handler, with the retry count raised by one.
 */
package com.renrino.appviewer.billing;

import android.os.Handler;

/**
 * retry sending the purchase data after the server responds with an error
 */
class RetryPurchaseSendAfterFailureTask implements Runnable {
    final ServerResponseHandler responseHandler;
    private final String purchaseData;
    private final Handler handler;
    private final int retryCount;

    RetryPurchaseSendAfterFailureTask(ServerResponseHandler serverResponseHandler, String purchaseData,
                                      Handler handler, int retryCount) {
        responseHandler = serverResponseHandler;
        this.purchaseData = purchaseData;
        this.handler = handler;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        // Passing retryCount + 1 lets the new ServerResponseHandler stop once its count reaches
        // 20.
        responseHandler.iabHelper.sendPurchaseData(purchaseData, handler, retryCount + 1);
    }

}
