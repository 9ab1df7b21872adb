/*
 * Stand-in for Google Play's billing service, the store side that BillingClient binds to with
 * the action com.android.vending.billing.InAppBillingService.BIND (the store is not rebuilt).
 * It answers for a user who has paid nothing: billing is supported, nothing is owned, and a
 * purchase ends at once with the item unavailable. Only a test's own call to own() gives the
 * user a purchase. A run or test makes it the bound service of that action.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingService extends Service {
	private static final int RESULT_OK = 0;
	private static final int ITEM_UNAVAILABLE = 4;

	private final ArrayList<String[]> owned = new ArrayList<String[]>();

	/**
	 * Lets the user own a purchase of the item type ("inapp" or "subs"): its data (JSON) and a
	 * signature of it.
	 */
	public void own(String type, String purchaseData, String signature) {
		owned.add(new String[] { type, purchaseData, signature });
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return RESULT_OK;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				for (String[] purchase : owned) {
					if (purchase[0].equals(type)) {
						data.add(purchase[1]);
						signatures.add(purchase[2]);
					}
				}
				Bundle bundle = new Bundle();
				// Unlike Play, no INAPP_PURCHASE_ITEM_LIST or continuation token comes back, and
				// every owned item arrives in one answer.
				bundle.putInt("RESPONSE_CODE", RESULT_OK);
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return bundle;
			}
		};
	}
}
