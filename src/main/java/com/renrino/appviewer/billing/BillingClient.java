package com.renrino.appviewer.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's client of the Google Play billing service (version 3): binds to the store's service,
 * runs a purchase through the store's buy intent and the activity result, and queries the owned
 * items off the main thread. No callback is made after dispose().
 */
public class BillingClient {
	// store response codes
	static final int RESULT_OK = 0;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ERROR = 6;
	// codes of this client
	static final int REMOTE_EXCEPTION = -1001;
	static final int BAD_RESPONSE = -1002;
	static final int VERIFICATION_FAILED = -1003;
	static final int SEND_INTENT_FAILED = -1004;
	static final int USER_CANCELLED = -1005;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Indexed by store response code 0 to 8. describe(7) gives "Item already owned", and
	 * describe(-1005) gives "Error -1005".
	 */
	private static final String[] RESPONSES = { "OK", "User canceled", "Service unavailable",
			"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
			"Item not owned" };

	final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String publicKey;
	private IInAppBillingService service;
	private ServiceConnection connection;
	private boolean setupDone;
	private boolean disposed;
	private int requestCode;
	private String purchasingItemType;
	private PurchaseFinishedCallback purchaseCallback;

	public BillingClient(Context context, String base64PublicKey) {
		// The application context is kept so that the binding does not hold on to an activity.
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void setPublicKey(String base64PublicKey) {
		publicKey = base64PublicKey;
	}

	/**
	 * Binds to the store's billing service and checks that it supports billing.
	 */
	public void startSetup(final SetupFinishedCallback callback) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The connection can arrive after dispose(). In that case no callback is made.
				if (disposed) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_UNAVAILABLE;
				try {
					if (service != null) {
						// Only in-app billing at API version 3 is checked here, not subscriptions.
						response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
					response = REMOTE_EXCEPTION;
				}
				setupDone = response == RESULT_OK;
				callback.onSetupFinished(new BillingResult(response, setupDone ? "Setup successful."
						: "Billing is not available: " + describe(response)));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
				setupDone = false;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding fails, the callback runs synchronously, before startSetup returns.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			callback.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean isReady() {
		return setupDone && !disposed;
	}

	public void startPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseFinishedCallback callback, String payload) {
		launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, callback, payload);
	}

	public void startSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseFinishedCallback callback, String payload) {
		launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, callback, payload);
	}

	/**
	 * Starts the store's buy intent for a result with requestCode; the activity hands that result
	 * to handleActivityResult, which ends the flow. A flow that cannot start ends at once.
	 */
	private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			PurchaseFinishedCallback callback, String payload) {
		BillingResult result;
		if (!isReady()) {
			result = new BillingResult(BILLING_UNAVAILABLE, "Billing is not set up.");
		} else {
			try {
				Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, itemType, payload);
				// A bundle without RESPONSE_CODE counts as success.
				int response = buyIntentBundle.getInt("RESPONSE_CODE", RESULT_OK);
				if (response == RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// This flow state is saved before the intent starts so that
					// handleActivityResult can match the result. Only one flow is tracked, and a
					// second launch overwrites it.
					this.requestCode = requestCode;
					purchasingItemType = itemType;
					purchaseCallback = callback;
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				result = new BillingResult(response, describe(response));
			} catch (Exception e) {
				// Clearing the callback keeps a later activity result from matching this failed
				// start. The callback is told at once below.
				purchaseCallback = null;
				result = new BillingResult(SEND_INTENT_FAILED, "Could not start the purchase: " + e.getMessage());
			}
		}
		callback.onPurchaseFinished(result, null);
	}

	/**
	 * Ends the purchase flow started with requestCode.
	 *
	 * @return true if the result belonged to the purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or with no flow pending, returns false, so the
		// caller handles it itself.
		if (requestCode != this.requestCode || purchaseCallback == null) {
			return false;
		}
		PurchaseFinishedCallback callback = purchaseCallback;
		// The callback is cleared before it is called, so each flow reports at most once.
		purchaseCallback = null;
		BillingResult result;
		Purchase purchase = null;
		// RESULT_CANCELED is checked before the response code, so a cancel is reported as
		// USER_CANCELLED even without data.
		int response = data == null ? ERROR : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new BillingResult(USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
			result = new BillingResult(response, describe(response));
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The purchase is built before verification so that the failure message can name
				// the SKU. It reaches the callback even with VERIFICATION_FAILED, so callers must
				// check the result.
				purchase = new Purchase(purchasingItemType, purchaseData, signature);
				if (SignatureVerifier.verify(SignatureVerifier.parsePublicKey(publicKey), purchaseData, signature)) {
					result = new BillingResult(RESULT_OK, "Success");
				} else {
					result = new BillingResult(VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku());
				}
			} catch (Exception e) {
				result = new BillingResult(BAD_RESPONSE, "Failed to read the purchase data.");
			}
		}
		callback.onPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Queries the owned items on another thread; the callback runs on the main thread.
	 */
	public void queryInventoryAsync(final InventoryQueryCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BillingResult result = new BillingResult(RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryOwnedItems();
				} catch (GPIabException e) {
					result = e.getResult();
				}
				final BillingResult finalResult = result;
				final Inventory finalInventory = inventory;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// disposed is checked on the main thread at delivery, so a query that
						// finishes after dispose() reports nothing.
						if (!disposed) {
							callback.onInventoryQueried(finalResult, finalInventory);
						}
					}
				});
			}
		}, "billingInventory").start();
	}

	Inventory queryOwnedItems() throws GPIabException {
		// The service is copied to a local so that a dispose() during the query does not null it
		// between pages.
		IInAppBillingService service = this.service;
		if (!isReady() || service == null) {
			throw new GPIabException(BILLING_UNAVAILABLE, "Billing is not set up.");
		}
		Inventory inventory = new Inventory();
		// Each item type is paged by continuation token until the store returns none.
		for (String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
			String token = null;
			do {
				Bundle owned;
				try {
					owned = service.getPurchases(3, context.getPackageName(), itemType, token);
				} catch (Exception e) {
					throw new GPIabException(REMOTE_EXCEPTION, "Remote exception while querying owned items.", e);
				}
				int response = owned.getInt("RESPONSE_CODE", RESULT_OK);
				if (response != RESULT_OK) {
					throw new GPIabException(response, "Error querying owned items: " + describe(response));
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < data.size(); i++) {
					try {
						// Entries that fail verification are left out of the inventory and do not
						// fail the query.
						if (PurchaseVerifier.verifyPurchase(publicKey, data.get(i), signatures.get(i))) {
							inventory.purchases.add(new Purchase(itemType, data.get(i), signatures.get(i)));
						}
					} catch (JSONException e) {
						throw new GPIabException(BAD_RESPONSE, "Error parsing purchase data.", e);
					}
				}
				token = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (token != null);
		}
		return inventory;
	}

	/**
	 * Unbinds from the store; no callback is made after this.
	 */
	public void dispose() {
		// disposed is set first so that callbacks already in flight see it.
		disposed = true;
		setupDone = false;
		purchaseCallback = null;
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
		service = null;
	}

	static String describe(int response) {
		return response >= 0 && response < RESPONSES.length ? RESPONSES[response] : "Error " + response;
	}
}
