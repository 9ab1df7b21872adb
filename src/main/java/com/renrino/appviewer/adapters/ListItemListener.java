/*
 * Receives row clicks and spinner choices forwarded by ListItemAdapter.
 */
package com.renrino.appviewer.adapters;

public interface ListItemListener {
	void onItemClicked(int index);
	void onItemSpinnerSelected(final ListItemAdapter adapter, int index, int selectedIndex);
}
