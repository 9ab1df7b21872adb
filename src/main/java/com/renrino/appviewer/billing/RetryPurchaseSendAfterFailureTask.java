package com.renrino.appviewer.billing;

import android.os.Handler;

/**
 * retry sending the purchase data after the server responds with an error
 */
class RetryPurchaseSendAfterFailureTask implements Runnable {
    final ServerResponseHandler outer;
    private final String purchaseData;
    private final Handler handler;
    private final int retryCount;

    RetryPurchaseSendAfterFailureTask(ServerResponseHandler serverResponseHandler, String purchaseData,
                                      Handler handler, int retryCount) {
        outer = serverResponseHandler;
        this.purchaseData = purchaseData;
        this.handler = handler;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        outer.outer.sendPurchaseData(purchaseData, handler, retryCount + 1);
    }

}
