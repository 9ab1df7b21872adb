package com.renrino.appviewer.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.photon.PhotonBrowser;
import com.renrino.vpn.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Google Play purchases from the app's start, against the store stand-in and a purchase-data
 * server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingPurchaseTest {
	/**
	 * Each test gets its own store, with nothing owned until a test calls own on it, so purchases
	 * never carry over between tests.
	 */
	private final InAppBillingService store = new InAppBillingService();
	/**
	 * The server's handler threads add paths while the test thread reads them, so the list has to
	 * be thread-safe.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, so tests never clash over one; backlog 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			// Any path with no handler of its own is recorded and answered 404 with no body,
			// because -1 means no response body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		// Set before the activity starts, so the app's config and purchase calls come to this
		// server.
		CommonUtils.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		CommonUtils.configUrl = CommonUtils.baseUrl + "/config.js";
		// The app's bind with this action and package is answered with the store's binder.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
	}

	@After
	public void tearDown() {
		// Stop at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Polls up to 100 × 20 ms, about 2 s. With a null setting it always waits the full 2 s so
	 * billing setup can answer on the main looper. With a setting it returns early once that is
	 * stored, or after 2 s if it never is.
	 */
	private MainActivity startAndAwait(SettingNames setting) throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(PhotonBrowser.class).setup().get();
		for (int i = 0; i < 100 && (setting == null || !CommonUtils.hasSetting(setting)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void buyRowReachesTheStoreWhichLeavesTheAppFree() throws Exception {
		MainActivity activity = startAndAwait(null);
		assertTrue(activity.getIabHelper().isReady());
		// Opens the settings list so its rows exist before the tap.
		activity.controller.toggleSettings();
		ListView settings = activity.findViewById(R.id.settingsList);
		// Row 0 is the buy row.
		settings.performItemClick(null, 0, 0);

		// The store has nothing to sell, so the app shows its error dialog, and no purchase means
		// it stays expired.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to purchase", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Item unavailable"));
		assertTrue(CommonUtils.isExpired());
	}

	@Test
	public void purchaseDataTheServerConfirmsTakesTheBannerAway() throws Exception {
		// HttpServer picks the longest matching context, so this path is answered here and never
		// reaches the recording "/" handler.
		server.createContext("/GooglePlayV3", exchange -> {
			// The length 4 is the byte count of "true".
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("true".getBytes());
			exchange.close();
		});
		MainActivity activity = startAndAwait(null);
		// The free tier's banner, as updateFlashAds shows it over a flash tab.
		activity.findViewById(R.id.newAdContainer).setVisibility(android.view.View.VISIBLE);
		// The container was made visible first, so the GONE check below shows that the confirmed
		// purchase data hid it.
		activity.controller.mainLayout.loadBannerAd();
		activity.getIabHelper().sendPurchaseData(CommonUtils.baseUrl + "/GooglePlayV3?d0=", new Handler(Looper.getMainLooper()), 0);
		// Waits up to 2 s for the confirmation to drop the banner's view.
		for (int i = 0; i < 100 && activity.controller.mainLayout.adView != null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(activity.controller.mainLayout.adView);
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.newAdContainer).getVisibility());
	}

	/**
	 * A purchase of the subscription SKU in the JSON form the store hands back, with the given
	 * time and state.
	 */
	private static String purchaseData(long time, int state) {
		return "{\"productId\":\"" + ProductSku.SUBSCRIPTION.getSku() + "\",\"purchaseTime\":" + time
				+ ",\"purchaseState\":" + state + "}";
	}

	/** A well-formed SHA1withRSA signature of data, made with a key that is not the app's. */
	private static String foreignSignature(String data) throws Exception {
		// A fresh key pair on every call, so the signature is valid in form but never matches the
		// app's key.
		java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
		signer.initSign(java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		signer.update(data.getBytes("UTF-8"));
		return android.util.Base64.encodeToString(signer.sign(), android.util.Base64.NO_WRAP);
	}

	@Test
	public void anOwnedPurchaseWithAForgedSignatureLeavesTheAppFreeAndIsNotSent() throws Exception {
		// Bought a second ago, with state 0.
		String data = purchaseData(System.currentTimeMillis() - 1000, 0);
		String signature = foreignSignature(data);
		store.own(BillingClient.ITEM_TYPE_SUBS, data, signature);
		// The expiration is expected never to be stored, so this wait runs the full 2 s.
		MainActivity activity = startAndAwait(SettingNames.expiration);

		assertFalse(CommonUtils.hasSetting(SettingNames.expiration));
		assertTrue(CommonUtils.isExpired());
		// Sending the purchase directly is refused too, not only the one the app reads from the
		// store.
		assertFalse(activity.getIabHelper().sendPurchasesToServer(Collections.singletonList(
				new Purchase(BillingClient.ITEM_TYPE_SUBS, data, signature))));
		// Only the "/" handler records paths, and this test adds no /GooglePlayV3 handler, so any
		// such request would show up here.
		assertFalse(requests.toString(), requests.contains("/GooglePlayV3"));
	}

	@Test
	public void inventoryAnswerAfterTheActivityIsDestroyedIsIgnored() throws Exception {
		ActivityController<PhotonBrowser> controller = Robolectric.buildActivity(PhotonBrowser.class).setup();
		// An arbitrary Base64 signature.
		store.own(BillingClient.ITEM_TYPE_SUBS, purchaseData(System.currentTimeMillis(), 0), "Zm9yZ2Vk");
		controller.get().getIabHelper().queryInventory();
		// Destroyed right after the query, so its answer arrives after the activity is gone.
		controller.destroy();
		// 20 × 20 ms gives the late answer about 400 ms to arrive and be run.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(CommonUtils.hasSetting(SettingNames.expiration));
	}
}
