package com.renrino.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tab strip follows the tab list as BrowserObjects announces adds, selections, closes and
 * title changes.
 */
@RunWith(RobolectricTestRunner.class)
public class TabFolderTest {

	@Test
	public void stripFollowsTheTabList() {
		TabFolder folder = new TabFolder(RuntimeEnvironment.getApplication(), null);
		BrowserObjects tabs = new BrowserObjects();
		tabs.setDelegate(folder);
		for (int i = 0; i < 3; i++) {
			tabs.add(null, null, null, "Tab " + i, "", false, null, false);
		}
		assertEquals(3, folder.getChildCount());

		tabs.setActiveObjectIndex(2);
		assertTrue(folder.getChildAt(2).isSelected());

		// Closing a tab before the active one removes its tab and keeps the selection on the
		// active tab.
		tabs.remove(0);
		assertEquals(2, folder.getChildCount());
		assertEquals(1, tabs.getActiveObjectIndex());
		assertTrue(folder.getChildAt(1).isSelected());

		// Closing the active tab leaves none selected.
		tabs.remove(1);
		assertEquals(1, folder.getChildCount());
		assertFalse(folder.getChildAt(0).isSelected());

		tabs.get(0).updateLocation("Example", "http://example.com/");
		TextView title = (TextView) ((LinearLayout) folder.getChildAt(0)).getChildAt(0);
		assertEquals("Example", title.getText().toString());
	}
}
