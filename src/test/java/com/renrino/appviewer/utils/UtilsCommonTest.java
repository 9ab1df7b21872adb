package com.renrino.appviewer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.Tracker;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CommonUtils' rules: expiry, string overrides and the session count on analytics hits.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsCommonTest {

	@Test
	public void onlyAFutureExpirationDateIsPremium() {
		// Absent, unparseable and past dates all count as expired; only a date after today is
		// premium.
		assertTrue(CommonUtils.isExpired());
		CommonUtils.setStringSetting(SettingNames.expiration, "");
		assertTrue(CommonUtils.isExpired());
		CommonUtils.setStringSetting(SettingNames.expiration, "soon");
		assertTrue(CommonUtils.isExpired());
		CommonUtils.setStringSetting(SettingNames.expiration, "2000-01-01");
		assertTrue(CommonUtils.isExpired());
		CommonUtils.setStringSetting(SettingNames.expiration, "2999-01-01");
		assertFalse(CommonUtils.isExpired());
	}

	@Test
	public void anOverriddenStringWinsAndNamesTheProductVpn() {
		// Overrides are keyed by package:type/name. The word Photon in the value is shown as VPN,
		// so "Photon Max" reads "VPN Max".
		CommonUtils.setResourceOverride("com.renrino.vpn:string/app_name", "Photon Max");
		assertEquals("VPN Max", CommonUtils.getOverriddenString(R.string.app_name));
		// A null value removes the override, and the resource's own string is back.
		CommonUtils.setResourceOverride("com.renrino.vpn:string/app_name", null);
		assertFalse(CommonUtils.getOverriddenString(R.string.app_name).equals("VPN Max"));
	}

	@Test
	public void hitsCarryTheSessionCountInBuckets() {
		// Counts below 30 are sent as they are. Larger ones go to the bucket at or under them: 37
		// → "30+", 456 → "400+", 5000 → "1000+".
		long[] counts = {7, 37, 456, 5000};
		String[] buckets = {"7", "30+", "400+", "1000+"};
		for (int i = 0; i < counts.length; i++) {
			CommonUtils.setLongSetting(SettingNames.cursess, counts[i]);
			CommonUtils.trackEvent(EventCategory.UI, EventAction.Click, "x");
			assertEquals(buckets[i], Tracker.hits.get(Tracker.hits.size() - 1).get("cd3"));
		}
		// Timing hits carry the same dimension as events.
		CommonUtils.trackTiming("Flash", "FlashConnectTime", "FlashConnectSuccess", 5);
		assertEquals("1000+", Tracker.hits.get(Tracker.hits.size() - 1).get("cd3"));
	}
}
