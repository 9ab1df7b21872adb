package com.renrino.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.renrino.appviewer.adapters.ListItemAdapter;
import com.renrino.appviewer.controller.BookmarkViewController;
import com.renrino.appviewer.controller.BrowserViewController;
import com.renrino.photon.AppStart;
import com.renrino.vpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The bookmarks panel as the menu's Add Bookmark opens it, over the private "bookmarks" file.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkPanelTest {

	private ActivityController<? extends MainActivity> started;
	private MainActivity activity;
	private BrowserViewController controller;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		started = AppStart.start(null);
		activity = started.get();
		controller = activity.controller;
		list = (ListView) activity.findViewById(R.id.bookmarkListView);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void open(int row) {
		// The row number serves as both position and id.
		list.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ArrayList<String> titles() {
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((ListItemObject) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	private void newFolder(String name) {
		click(R.id.buttonnewfolder);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(9000)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addBookmark(String title, String url) {
		click(R.id.buttonadd);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.bookmarktitle)).setText(title);
		((EditText) dialog.findViewById(R.id.bookmarkurl)).setText(url);
		dialog.findViewById(R.id.bookmarkadd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addFolderOpenDeleteAndOpenABookmark() {
		// Shows the panel with the default bookmark. Called again later, it builds a new panel
		// from the saved file.
		controller.addDefaultBookmarks();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmarkView).getVisibility());
		assertEquals("[Amazon Shopping]", titles().toString());

		newFolder("Work");
		assertEquals("[Amazon Shopping, Work]", titles().toString());
		// Row 1 is the Work folder; inside a folder, the back button is shown.
		open(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonback).getVisibility());
		addBookmark("Example", "http://example.com/");
		addBookmark("Other", "http://other.example/");
		assertEquals("[Example, Other]", titles().toString());
		// The Add dialog opens on the current page, not on the last bookmark added
		click(R.id.buttonadd);
		assertEquals(controller.browserObjects.getActiveObject().getWeburl(), ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.bookmarkurl)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		click(R.id.buttonback);
		assertEquals("[Amazon Shopping, Work]", titles().toString());

		// Kept in the file: a panel opened later shows the same bookmarks.
		BookmarkViewController first = (BookmarkViewController) list.getOnItemClickListener();
		ListItemAdapter shown = first.adapter;
		controller.addDefaultBookmarks();
		assertEquals("[Amazon Shopping, Work]", titles().toString());

		// A row checked and then reused for the next bookmark shows that bookmark's own state
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.checkboxChoice)).performClick();
		assertFalse(((CheckBox) list.getAdapter().getView(1, row, list).findViewById(R.id.checkboxChoice)).isChecked());
		((ListItemObject) list.getAdapter().getItem(0)).setChecked(true);
		click(R.id.buttondelete);
		assertEquals("[Work]", titles().toString());
		// The panel it replaced is no longer refreshed
		assertSame(shown, first.adapter);

		// Row 0 is now Work. Opening its first row, a bookmark, hides the panel and loads the URL
		// in the active tab.
		open(0);
		assertEquals("[Example, Other]", titles().toString());
		open(0);
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.bookmarkView).getVisibility());
		assertEquals("http://example.com/", shadowOf(controller.browserObjects.getActiveObject().getBrowser()).getLastLoadedUrl());

		// Nor is the panel of an activity that has been destroyed
		BookmarkViewController last = (BookmarkViewController) list.getOnItemClickListener();
		shown = last.adapter;
		// After destroy, a refreshList broadcast must not rebuild this activity's panel.
		started.pause().stop().destroy();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("refreshList"));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, last.adapter);
	}

	@Test
	public void deletingAFolderRemovesWhatItHoldsButNotItsNamesakes() {
		controller.addDefaultBookmarks();
		newFolder("A");
		// The same name a second time is refused with a toast and adds no row.
		newFolder("A");
		assertEquals("Folder already exist. Please use another folder name.", ShadowToast.getTextOfLatestToast());
		newFolder("A2");
		assertEquals("[Amazon Shopping, A, A2]", titles().toString());
		// Builds A holding B, which holds Inner, and A2 holding Kept; A and A2 share a prefix.
		open(1);
		newFolder("B");
		open(0);
		addBookmark("Inner", "http://inner.example/");
		// Two backs: from B to A, then from A to the top.
		click(R.id.buttonback);
		click(R.id.buttonback);
		// At the top, row 2 is A2.
		open(2);
		addBookmark("Kept", "http://kept.example/");
		click(R.id.buttonback);

		((ListItemObject) list.getAdapter().getItem(1)).setChecked(true);
		// Deleting A removes B and Inner with it, while A2 and Kept stay.
		click(R.id.buttondelete);
		assertEquals("[Amazon Shopping, A2]", titles().toString());
		open(1);
		assertEquals("[Kept]", titles().toString());
	}
}
