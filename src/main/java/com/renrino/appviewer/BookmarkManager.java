/*
 * Keeps every bookmark and folder in one flat list, stored as a single serialized object in the
 * private file "bookmarks", with each entry tagged by its folder path. One manager serves one
 * folder path. Each refresh reloads the file and builds items for entries whose path matches.
 * After each add or delete, the whole list is saved and a local "refreshList" broadcast is sent.
 */
package com.renrino.appviewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renrino.appviewer.controller.BrowserViewController;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.SerialCheckingObjectInputStream;
import com.renrino.vpn.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class BookmarkManager implements BookmarkList {
	private String folderPath;
	private BookmarkData bookmark;
	private BrowserObjects browsers;
	/**
	 * Null until the first load; refresh hands the same list object to the sub-folder managers it
	 * builds.
	 */
	private ArrayList<BookmarkData> bookmarks;
	private ArrayList<BookmarkItem> items;
	private BrowserObject browser;
	private Activity activity;
	private BrowserViewController controller;

	public BookmarkManager(BrowserViewController controller,
			String folderPath, BookmarkData bookmark, BrowserObject browser,
			BrowserObjects browsers, Activity activity) {
		this.controller = controller;
		this.folderPath = folderPath;
		this.bookmark = bookmark;
		this.browser = browser;
		this.browsers = browsers;
		this.activity = activity;

	}

	@Override
	public String getUrlAt(int position) {

		// Only the upper bound is checked; a null list, an out-of-range position or a null URL
		// gives an empty string.
		if (bookmarks != null && position < bookmarks.size()) {
			return bookmarks.get(position).getUrl() == null ? "" : bookmarks
					.get(position).getUrl();
		}
		return "";
	}

	@Override
	public void onItemClick(BookmarkItem item) {

		RelativeLayout bookmarkView = (RelativeLayout) activity
				.findViewById(R.id.bookmarkView);
		// Hidden first, so the panel closes even when the click is then ignored.
		bookmarkView.setVisibility(View.INVISIBLE);

		// Positions index the full list, so bookmarks must already be loaded by refresh or
		// getItems.
		if (item == null || item.getPosition() >= bookmarks.size()) {
			return;
		}

		BookmarkData bookmark = bookmarks.get(item.getPosition());
		if (browser == null) {
			return;
		}

		if (browser.isFlashMode()) {
			controller.flashView.loadUrl(bookmark.getUrl());
		} else {
			browser.getBrowser().loadUrl(bookmark.getUrl());
		}
	}

	@Override
	public void addFolder(String title) {

		// A duplicate needs the same title and the same parent path, so one name may exist in
		// different folders.
		for (int i = 0; i < bookmarks.size(); i++) {
			BookmarkData bookmark = bookmarks.get(i);
			if (bookmark.getFolderpath().equals(folderPath)
					&& bookmark.isFolder() && bookmark.getTitle().equals(title)) {
				showMessage("Folder already exist. Please use another folder name.");

				return;
			}
		}
		// Folders are stored with a null URL.
		BookmarkData bookmark = new BookmarkData(null, title, true, folderPath);

		bookmarks.add(bookmark);
		// Saved before broadcasting, because refresh rereads the file rather than using memory.
		saveBookmarks();
		Intent intent = new Intent("refreshList");

		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

	}

	public void addBookmark(String title, String url) {
		// Null values are skipped, but empty strings from the dialog are stored.
		if (title != null && url != null) {
			bookmarks.add(new BookmarkData(url, title, false, folderPath));

			saveBookmarks();
			Intent intent = new Intent("refreshList");

			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}

	}

	@Override
	public boolean canAddFolder() {

		return true;
	}

	public void showMessage(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean isMultiSelect() {

		return false;
	}

	@Override
	public boolean isNavigable() {

		return true;
	}

	Dialog dialog;

	@Override
	public void showAddDialog() {

		// Kept in a field so the button listeners can read its inputs and dismiss it.
		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_bookmark);

		dialog.setTitle("Add Bookmark");
		dialog.setCancelable(true);
		EditText title = (EditText) dialog.findViewById(R.id.bookmarktitle);
		EditText url = (EditText) dialog.findViewById(R.id.bookmarkurl);
		// Inputs start with the title and URL of the bookmark given to the constructor.
		title.setText(bookmark.getTitle());

		url.setText(bookmark.getUrl());

		Button okbtn = (Button) dialog.findViewById(R.id.bookmarkadd);
		okbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EditText title = (EditText) dialog
						.findViewById(R.id.bookmarktitle);
				EditText url = (EditText) dialog.findViewById(R.id.bookmarkurl);
				addBookmark(title.getText().toString(), url.getText()
						.toString());

				dialog.dismiss();
			}
		});
		Button cancelbtn = (Button) dialog.findViewById(R.id.bookmarkcancel);
		cancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		dialog.show();

	}

	public void loadBookmarks() {

		FileInputStream fis = null;
		ObjectInputStream is = null;
		try {
			// A missing file or any read or cast failure is only logged, leaving bookmarks
			// unchanged, possibly null.
			fis = activity.getApplicationContext().openFileInput("bookmarks");
			is = new SerialCheckingObjectInputStream(fis);

			bookmarks = (ArrayList<BookmarkData>) is.readObject();

		} catch (Exception e) {
			CommonUtils.logDebug("Restore Browser Error:"
					+ e.getLocalizedMessage());

		} finally {

			try {
				if (is != null) {
					is.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				CommonUtils.logDebug("RESTORE Browser:" + e.getMessage());
			}

		}

	}

	@Override
	public ArrayList<BookmarkItem> getItems() {

		// Each call reloads from the file first.
		refresh();
		return items;

	}

	public void refresh() {
		this.loadBookmarks();

		if (bookmarks == null) {
			bookmarks = new ArrayList<BookmarkData>();
		}
		// An entry with a pending moved path takes it as its folder path, and the whole list is
		// saved once for each such entry.
		for (BookmarkData bookmark : bookmarks) {
			if (bookmark.getMovedfolderpath() != null) {
				bookmark.setFolderpath(bookmark.getMovedfolderpath());
				bookmark.setMovedfolderpath(null);
				this.saveBookmarks();

			}
		}

		items = new ArrayList<BookmarkItem>();
		// i counts every entry: with A here, B elsewhere and C here, the items get positions 0 and
		// 2.
		int i = 0;

		for (BookmarkData bookmark : bookmarks) {
			if (bookmark.getFolderpath() != null
					&& bookmark.getFolderpath().equals(folderPath)) {
				BookmarkItem item = new BookmarkItem();

				item.setTitle(bookmark.getTitle());

				item.setTarget(this);
				item.setPosition(i);
				item.setSelected(false);
				if (bookmark.isFolder()) {
					// Sub-folder path is this path plus "/" plus the title, and it shares this
					// list, so positions stay valid there.
					BookmarkManager subBookmarks = new BookmarkManager(
							controller, folderPath + "/" + bookmark.getTitle(),
							this.bookmark, browser, browsers, activity);
					subBookmarks.bookmarks = this.bookmarks;
					item.setOwner(subBookmarks);
					item.setFolder(true);

				}
				items.add(item);
			}

			i++;

		}
	}

	@Override
	public void deleteSelected() {

		ArrayList<BookmarkData> deletedBookmarks = new ArrayList<BookmarkData>();
		// Uses items from the last refresh.
		for (BookmarkItem item : items) {
			if (item.isSelected()) {
				BookmarkData bookmark = bookmarks.get(item.getPosition());
				if (bookmark.isFolder()) {

					// Collects entries at the folder's path or beneath it: folder "f" under "r"
					// matches "r/f" and "r/f/g" but not "r/fx".
					String subfolderPath = bookmark.getFolderpath() + "/"
							+ bookmark.getTitle();
					for (int index = 0; index < bookmarks.size(); index++) {
						BookmarkData b = bookmarks.get(index);
						if (b.getFolderpath().equals(subfolderPath)
								|| b.getFolderpath().startsWith(subfolderPath + "/")) {
							deletedBookmarks.add(b);

						} else {
							// This catches the folder entry itself and any folder here with the
							// same title.
							if (b.getTitle().equals(bookmark.getTitle())
									&& b.isFolder()
									&& b.getFolderpath().equals(folderPath)) {
								deletedBookmarks.add(b);
							}
						}

					}
				} else {
					deletedBookmarks.add(bookmark);
				}

			}
		}
		// Removal waits until the scan ends, so positions read during it stay valid.
		for (BookmarkData bookmark : deletedBookmarks) {
			bookmarks.remove(bookmark);
		}
		this.saveBookmarks();
		Intent intent = new Intent("refreshList");

		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

	}

	public void saveBookmarks() {

		FileOutputStream fos = null;
		ObjectOutputStream os = null;

		try {
			// Each save replaces the file with the full list; failures are only logged.
			fos = activity.getApplicationContext().openFileOutput("bookmarks",
					Context.MODE_PRIVATE);

			os = new ObjectOutputStream(fos);
			os.writeObject(bookmarks);
		} catch (Exception e) {
			CommonUtils.logDebug("Save Bookmarks:" + e.getMessage());

		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (fos != null) {
					fos.close();
				}

			} catch (Exception e) {

				CommonUtils.logDebug("Save bookmarks final:" + e.getMessage());

			}

		}

	}
}
