package com.renrino.appviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrino.appviewer.controller.BrowserViewController;

/**
 * The tab strip in tabScrollView: one child per tab, in the order of the BrowserObjects it listens
 * to, showing the tab's title and a close mark. A tap on a tab selects it and a tap on its close
 * mark closes it, both through the controller.
 */
public class TabFolder extends LinearLayout implements BrowserObjectsListener {

	private BrowserViewController controller;

	public TabFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setController(BrowserViewController controller) {
		this.controller = controller;
	}

	public void addTab(BrowserObjects source, BrowserObject object) {
		float density = getResources().getDisplayMetrics().density;
		final LinearLayout tab = new LinearLayout(getContext());
		// The padding is 8dp left and 4dp top and bottom, with none on the right, where the close
		// mark sits. At density 2.0 that is 16px and 8px.
		tab.setPadding((int) (8 * density), (int) (4 * density), 0, (int) (4 * density));
		TextView title = new TextView(getContext());
		title.setText(object.getWebtitle());
		title.setSingleLine(true);
		title.setMaxWidth((int) (160 * density));
		tab.addView(title);
		TextView close = new TextView(getContext());
		close.setText(" \u00d7 ");
		tab.addView(close);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is looked up at click time, so it stays right after tabs before this
				// one are closed.
				controller.selectTab(indexOfChild(tab));
			}
		});
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.closeTab(indexOfChild(tab));
			}
		});
		addView(tab);
	}

	public void selectTab(BrowserObjects source, int index) {
		for (int i = 0; i < getChildCount(); i++) {
			// Exactly one tab is highlighted. An index out of range highlights none.
			getChildAt(i).setSelected(i == index);
			getChildAt(i).setBackgroundColor(i == index ? Color.LTGRAY : Color.TRANSPARENT);
		}
	}

	@Override
	public void onBrowserSelected(BrowserObjects source, int index) {
		selectTab(source, index);
	}

	@Override
	public void onBrowserReplaced(BrowserObjects source, int i, BrowserObject updated) {
		((TextView) ((LinearLayout) getChildAt(i)).getChildAt(0)).setText(updated.getWebtitle());
	}

	@Override
	public void onBrowserAdded(BrowserObjects source, BrowserObject added) {
		addTab(source, added);
	}

	@Override
	public void onBrowserClosed(BrowserObjects source, int index) {
		removeViewAt(index);
	}
}
