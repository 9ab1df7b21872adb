package com.renrino.appviewer.billing;

/**
 * The outcome of a billing operation: the store's response code (or one of BillingClient's own
 * negative codes) and a message for the user.
 */
public class BillingResult {
	int response;
	String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == BillingClient.RESULT_OK;
	}

	/**
	 * A cancellation also counts as a failure. Check isCancelled first to tell the two apart.
	 */
	public boolean isFailure() {
		return !isSuccess();
	}

	public boolean isCancelled() {
		return response == BillingClient.USER_CANCELLED;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response: " + response + ")";
	}
}
