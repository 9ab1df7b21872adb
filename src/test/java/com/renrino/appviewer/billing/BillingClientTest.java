package com.renrino.appviewer.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingClientTest {
	private final List<Object> results = new ArrayList<Object>();

	private BillingClient connect(InAppBillingService store) {
		Application app = RuntimeEnvironment.getApplication();
		if (store != null) {
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
		}
		BillingClient client = new BillingClient(app, null);
		client.startSetup(results::add);
		shadowOf(Looper.getMainLooper()).idle();
		return client;
	}

	private void awaitInventory() throws InterruptedException {
		for (int i = 0; i < 200 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void storeAnswersUnpaidAndOnlyAGivenPurchaseIsOwned() throws Exception {
		InAppBillingService store = new InAppBillingService();
		BillingClient client = connect(store);
		assertTrue(((BillingResult) results.get(0)).isSuccess());
		assertTrue(client.isReady());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		client.startSubscriptionPurchaseFlow(activity, "sku", 10001, (r, p) -> { results.add(r); results.add(p); }, "payload");
		BillingResult purchase = (BillingResult) results.get(1);
		assertTrue(purchase.isFailure());
		assertFalse(purchase.isCancelled());
		assertNull(results.get(2));
		assertFalse(client.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));

		store.own(BillingClient.ITEM_TYPE_SUBS, "{\"productId\":\"sku\",\"purchaseTime\":1000,\"purchaseState\":0}", "c2ln");
		results.clear();
		client.queryInventoryAsync((r, inv) -> { results.add(r); results.add(inv); });
		awaitInventory();
		assertTrue(((BillingResult) results.get(0)).isSuccess());
		List<Purchase> owned = ((Inventory) results.get(1)).getPurchases();
		assertEquals(1, owned.size());
		assertEquals("sku", owned.get(0).getSku());
		assertEquals(1000, owned.get(0).purchaseTime);
	}

	@Test
	public void withoutStoreSetupFailsAndDisposedClientMakesNoCallback() throws Exception {
		BillingClient client = connect(null);
		assertTrue(((BillingResult) results.get(0)).isFailure());
		assertFalse(client.isReady());

		client = connect(new InAppBillingService());
		client.queryInventoryAsync((r, inv) -> results.add(r));
		client.dispose();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, results.size());
		assertFalse(client.isReady());
	}
}
