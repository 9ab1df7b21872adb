package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Stand-in for an Amazon in-app purchasing receipt: one purchase of a product, cancelled when it
 * has a cancel date.
 */
public final class Receipt
{
	private final String receiptId;
	private final String sku;
	private final ProductType productType;
	private final Date purchaseDate;
	private final Date cancelDate;

	public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate)
	{
		this.receiptId = receiptId;
		this.sku = sku;
		this.productType = productType;
		this.purchaseDate = purchaseDate;
		this.cancelDate = cancelDate;
	}

	public String getReceiptId()
	{
		return receiptId;
	}

	public String getSku()
	{
		return sku;
	}

	public ProductType getProductType()
	{
		return productType;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}

	public Date getCancelDate()
	{
		return cancelDate;
	}

	public boolean isCanceled()
	{
		return cancelDate != null;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("receiptId", receiptId);
			json.put("sku", sku);
			json.put("itemType", productType);
			json.put("purchaseDate", purchaseDate == null ? null : purchaseDate.getTime());
			json.put("cancelDate", cancelDate == null ? null : cancelDate.getTime());
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		return json;
	}
}
