package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon in-app purchasing results an app reports for a receipt it handled.
 */
public enum FulfillmentResult
{
	FULFILLED, UNAVAILABLE
}
