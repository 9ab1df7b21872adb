package com.renrino.appviewer.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
	String json;
	String productId;
	String type;
	String price;
	String title;
	String description;
	String itemType;

	/**
     * Construction.
     *
     * @param itemType  Type of item.
     * @param json      JSON data on item.
     * @throws JSONException
     */
	public SkuDetails(String itemType, String json) throws JSONException {
		// itemType comes from the caller. It is separate from the "type" value read from the JSON.
		this.itemType = itemType;
		this.json = json;
		// Malformed JSON throws JSONException. optString turns missing keys into empty strings
		// rather than null.
		JSONObject o = new JSONObject(this.json);
		this.productId = o.optString("productId");
		this.type = o.optString("type");
		this.price = o.optString("price");
		this.title = o.optString("title");
		this.description = o.optString("description");
	}

	/**
     * Returns the product ID for this details object.
     *
     * @return String containing the product ID.
     */
	public String getProductId() {
		return productId;
	}

	/**
     * toString method override.
     */
	@Override
	public String toString() {
		// Includes the full raw JSON.
		return "SkuDetails:" + json;
	}
}
