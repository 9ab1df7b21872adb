/*
 * Horizontal scroll view whose left fading edge strength is always 0, so no fade is drawn on the
 * left, while the right edge keeps HorizontalScrollView's own behaviour.
 */
package com.renrino.appviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class TabFolderScrollView extends HorizontalScrollView {
	
	public TabFolderScrollView(Context context)
	{
		super(context);
	}

	public TabFolderScrollView(Context context, AttributeSet attr)
	{
		super(context, attr);
	}
	
	public TabFolderScrollView(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
	}

	@Override
	protected float getLeftFadingEdgeStrength()
	{
		return 0;
	}
}
