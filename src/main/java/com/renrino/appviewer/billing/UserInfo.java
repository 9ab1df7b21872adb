package com.renrino.appviewer.billing;

/**
 * The Amazon user whose purchases PurchaseManager records.
 */
public class UserInfo {
	private final String userId;
	private final String marketplace;

	/**
	 * Both values are stored as given, and null is not rejected.
	 */
	public UserInfo(String userId, String marketplace) {
		this.userId = userId;
		this.marketplace = marketplace;
	}

	public String getUserId() {
		return userId;
	}

	public String getMarketplace() {
		return marketplace;
	}
}
