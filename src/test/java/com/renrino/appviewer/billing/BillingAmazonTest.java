package com.renrino.appviewer.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.photon.PhotonBrowser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Amazon store path: PurchaseListener and PurchaseManager, joined as MainActivity joins them
 * for the AMAZON store type, answered by the Amazon purchasing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAmazonTest {
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private MainActivity activity;
	private PurchaseListener listener;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			byte[] body = "true".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Every server URL the app uses points at the local server, so each request it sends is
		// recorded by path.
		CommonUtils.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		CommonUtils.configUrl = CommonUtils.baseUrl + "/config.js";
		CommonUtils.amazonUrl = CommonUtils.baseUrl;
		activity = Robolectric.buildActivity(PhotonBrowser.class).setup().get();
		// The purchase manager and listener are joined by hand, as MainActivity joins them for the
		// Amazon store.
		activity.amazonBillingObserver = new PurchaseManager(activity);
		listener = new PurchaseListener(activity.amazonBillingObserver);
		PurchasingService.registerListener(activity.getApplicationContext(), listener);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void awaitRequest(String path) throws InterruptedException {
		// Waits up to 2 s (100 × 20 ms) for the request to arrive.
		for (int i = 0; i < 100 && !requests.contains(path); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void grantedReceiptIsRecordedAndSentAndAPurchaseWithoutOneFails() throws Exception {
		String sku = ProductSku.SUBSCRIPTION.getSku();
		PurchasingService.grantReceipt(activity, new Receipt("r1", sku, ProductType.SUBSCRIPTION, new Date(), null));
		Set<String> skus = new HashSet<String>();
		for (ProductSku productSku : ProductSku.values()) {
			skus.add(productSku.getSku());
		}
		PurchasingService.getProductData(skus);
		PurchasingService.getUserData();
		PurchasingService.getPurchaseUpdates(true);
		awaitRequest("/AmazonStoreV2");

		assertTrue(activity.amazonBillingObserver.isPurchased());
		// Each receipt is recorded as "id:sku:state", with records joined by ";".
		assertEquals("r1:" + sku + ":purchased", CommonUtils.getStringSetting(SettingNames.amznPurchases, ""));
		assertFalse(CommonUtils.isExpired());
		assertTrue(requests.contains("/AmazonStoreV2"));

		// Without a granted receipt, this purchase fails.
		PurchasingService.purchase(ProductSku.LIFETIME.getSku());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase failed!"));
	}

	@Test
	public void aCancelledReceiptReplacesItsRecordAndEndsThePremium() throws Exception {
		String sku = ProductSku.LIFETIME.getSku();
		UserData user = new UserData("u1", "US");
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("q1", PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				user, Collections.singletonList(new Receipt("r1", sku, ProductType.ENTITLED, new Date(), null)), false));
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("q2", PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				user, Collections.singletonList(new Receipt("r2", sku, ProductType.ENTITLED, new Date(), null)), false));
		assertFalse(CommonUtils.isExpired());

		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("q3", PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				user, Collections.singletonList(new Receipt("r1", sku, ProductType.ENTITLED, null, new Date())), false));
		// The cancelled receipt replaces its own record in place, and r2 stays purchased.
		assertEquals("r1:" + sku + ":cancelled;r2:" + sku + ":purchased", CommonUtils.getStringSetting(SettingNames.amznPurchases, ""));
		// Premium lasts while any receipt is still purchased.
		assertFalse(CommonUtils.isExpired());

		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("q4", PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				user, Collections.singletonList(new Receipt("r2", sku, ProductType.ENTITLED, null, new Date())), false));
		// Once the last purchased receipt is cancelled, premium ends.
		assertTrue(CommonUtils.isExpired());
	}
}
