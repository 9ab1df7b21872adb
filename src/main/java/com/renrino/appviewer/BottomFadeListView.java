/*
 * A ListView whose fading edge is drawn only at the bottom, because the top fade strength is
 * always zero.
 */
package com.renrino.appviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BottomFadeListView extends ListView {
	public BottomFadeListView(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
	}
	public BottomFadeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public BottomFadeListView(Context context) {
		super(context);
	}

	/**
	 * Returning 0 turns off the top fade even when the fading edge is enabled.
	 */
	protected float getTopFadingEdgeStrength() {
		return 0f;
	}
}
