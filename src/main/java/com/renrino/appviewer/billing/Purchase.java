package com.renrino.appviewer.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the purchase data (JSON) and the store's signature of it.
 */
public class Purchase {
	String itemType;
	String json;
	String signature;
	String sku;
	long purchaseTime;
	int purchaseState;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		this.itemType = itemType;
		this.json = json;
		this.signature = signature;
		// Parsing happens at construction, so malformed purchase data throws here rather than on a
		// later read.
		refresh();
	}

	/**
	 * Reads the fields again from the purchase data.
	 */
	public void refresh() throws JSONException {
		// Throws JSONException unless the data is a JSON object; missing keys then default to an
		// empty string, 0 and 0.
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
	}

	public String getPurchaseData() {
		return json;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "):" + json;
	}
}
