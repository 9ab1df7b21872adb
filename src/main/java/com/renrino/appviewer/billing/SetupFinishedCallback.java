package com.renrino.appviewer.billing;

/**
 * Receives the result of billing setup, whether or not setup succeeded.
 */
public interface SetupFinishedCallback {
	public void onSetupFinished(BillingResult result);
}
