package com.renrino.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.photon.AppStart;
import com.renrino.vpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Random;

/**
 * Ads of the free tier: MainLayout's banner and house ad, and the ad-block list of the page
 * client.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutAdsTest {

	private MainActivity activity;
	private MainLayout layout;

	@Before
	public void setUp() throws Exception {
		activity = AppStart.start(null).get();
		layout = activity.controller.mainLayout;
		// MainLayout loads banners only into a shown container, as updateFlashAds shows it over a
		// remote tab.
		activity.findViewById(R.id.newAdContainer).setVisibility(View.VISIBLE);
	}

	/**
	 * A hit matches on its event action ("ea") and event label ("el").
	 */
	private static boolean tracked(String action, String label) {
		synchronized (Tracker.hits) {
			for (Map<String, String> hit : Tracker.hits) {
				if (action.equals(hit.get("ea")) && label.equals(hit.get("el")))
					return true;
			}
		}
		return false;
	}

	@Test
	public void aFreeUserGetsTheBannerOrTheHouseAdWhichOffersTheUpgrade() {
		// houseAdPercent is the percent of loaded banners that give way to the house ad: 0 gives none,
		// 100 all, whatever the draw.
		final int[] draw = { 0 };
		// A fixed draw makes the choice between banner and house ad depend only on houseAdPercent.
		layout.random = new Random() {
			@Override
			public int nextInt(int bound) {
				return draw[0];
			}
		};
		activity.controller.houseAdPercent = 0;
		layout.loadBannerAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(layout.adView instanceof AdView);
		assertTrue(tracked("ShowAd", "ShowBannerAd"));

		activity.controller.houseAdPercent = 100;
		// 99, the highest draw for a bound of 100, still gives the house ad at 100 percent.
		draw[0] = 99;
		layout.loadBannerAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(layout.adView instanceof AdView);
		assertSame(activity.findViewById(R.id.newAdContainer), layout.adView.getParent());
		assertTrue(tracked("ShowAd", "ShowHouseAd"));

		layout.adView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tracked("BuyClick", "HouseAd"));
	}

	@Test
	public void aPremiumUserKeepsNoBanner() {
		// An expiration date far in the future makes the user premium.
		CommonUtils.setStringSetting(SettingNames.expiration, "2999-01-01");
		layout.loadBannerAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(layout.adView);
	}

	@Test
	public void listedAdHostsAreBlockedOnlyForPremiumUsersWithAdBlockOn() {
		WebView page = activity.controller.browserObjects.getActiveObject().getBrowser();
		WebViewClient client = shadowOf(page).getWebViewClient();
		CommonUtils.setIntSetting(SettingNames.SETTINGS_ADBLOCK, 0);
		// A free user gets no blocking, even with the setting at 0.
		assertNull(client.shouldInterceptRequest(page, "http://ads.example.com/banner.js"));

		CommonUtils.setStringSetting(SettingNames.expiration, "2999-01-01");
		// Hosts are matched without regard to case. A blocked request gets a response with no
		// data.
		WebResourceResponse blocked = client.shouldInterceptRequest(page, "http://Ads.Example.com/banner.js");
		assertNotNull(blocked);
		assertNull(blocked.getData());
		// Only the host is matched; a listed host in the path is not blocked.
		assertNull(client.shouldInterceptRequest(page, "http://example.com/ads.example.com"));

		CommonUtils.setIntSetting(SettingNames.SETTINGS_ADBLOCK, 1);
		// With the setting at 1, nothing is blocked, even for a premium user.
		assertNull(client.shouldInterceptRequest(page, "http://ads.example.com/banner.js"));
	}
}
