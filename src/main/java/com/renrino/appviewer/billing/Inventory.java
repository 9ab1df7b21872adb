package com.renrino.appviewer.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the store holds for the user, as BillingClient queried them.
 */
public class Inventory {
	/**
	 * The list is returned as is by getPurchases, so callers share and can change it.
	 */
	final List<Purchase> purchases = new ArrayList<Purchase>();

	public List<Purchase> getPurchases() {
		return purchases;
	}
}
