package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon in-app purchasing answer to a product data request: the products found
 * by SKU and the SKUs that are not offered.
 */
public final class ProductDataResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED
	}

	/**
	 * No request id here, unlike Amazon's response.
	 */
	private final RequestStatus requestStatus;
	private final Map<String, Product> productData;
	private final Set<String> unavailableSkus;

	public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus)
	{
		this.requestStatus = requestStatus;
		this.productData = productData;
		this.unavailableSkus = unavailableSkus;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	public Map<String, Product> getProductData()
	{
		return productData;
	}

	public Set<String> getUnavailableSkus()
	{
		return unavailableSkus;
	}
}
