package com.renrino.appviewer.billing;

/**
 * Receives the result of an inventory query together with the purchases it found.
 */
public interface InventoryQueryCallback {
	public void onInventoryQueried(BillingResult result, Inventory inventory);
}
