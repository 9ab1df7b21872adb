package com.renrino.appviewer.billing;

/**
 * Receives the result of a purchase flow and the purchase it produced.
 */
public interface PurchaseFinishedCallback {
	public void onPurchaseFinished(BillingResult result, Purchase purchase);
}
