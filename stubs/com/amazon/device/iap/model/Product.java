package com.amazon.device.iap.model;

/**
 * Stand-in for an Amazon in-app purchasing product offered in the store.
 */
public final class Product
{
	/**
	 * Only the SKU, with no getters, unlike Amazon's Product.
	 */
	private final String sku;

	public Product(String sku)
	{
		this.sku = sku;
	}
}
