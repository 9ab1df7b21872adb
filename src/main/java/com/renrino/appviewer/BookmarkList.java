/*
 * Operations a bookmark view needs: items and URLs by position, opening items, adding folders,
 * deleting selected entries and capability flags.
 */
package com.renrino.appviewer;

import java.util.ArrayList;

public interface BookmarkList {
	String getUrlAt(int position);
	void onItemClick(BookmarkItem item);
	void addFolder(String title);
	void showAddDialog();
	boolean canAddFolder();
	boolean isNavigable();
	boolean isMultiSelect();
	void deleteSelected();
	ArrayList<BookmarkItem> getItems();	
}
