package com.renrino.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.photon.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store's install referrer broadcast, as AVInstallReceiver takes it from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

	@Test
	public void theReferrerIsStoredCutTo16AndSentWithTheProfileRequest() throws Exception {
		MainActivity activity = AppStart.start(null).get();

		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=abcdefghijklmnopqrstu&utm_medium=cpc"));
		shadowOf(Looper.getMainLooper()).idle();
		// Stored as "r=" plus the first 16 characters of utm_source: the 21-character
		// "abcdefghijklmnopqrstu" becomes "abcdefghijklmnop", and utm_medium is dropped.
		assertEquals("r=abcdefghijklmnop", CommonUtils.getStringSetting(SettingNames.refstr, null));
		// In the URL the "=" is encoded, so "r=" shows as "r%3D".
		assertTrue(CommonUtils.buildServerUrl(activity, "NO").contains("&ref=r%3Dabcdefghijklmnop"));
	}
}
