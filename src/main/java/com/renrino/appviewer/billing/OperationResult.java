package com.renrino.appviewer.billing;

/**
 * The result of a billing operation that failed inside BillingClient; GPIabException carries it.
 */
public class OperationResult extends BillingResult {
	/**
	 * Passes the response and message to BillingResult unchanged and adds no state.
	 */
	public OperationResult(int response, String message) {
		super(response, message);
	}
}
