/*
 * RelativeLayout that, whenever its size changes while it is visible, asks its controller to show
 * the help stage again. The controller arrives through setController after construction, so size
 * changes before that, or while the view is hidden, do nothing beyond the normal layout handling.
 */
package com.renrino.appviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renrino.appviewer.controller.BrowserViewController;

public class HighlighterLayout extends RelativeLayout{
	
	private BrowserViewController controller;

	public HighlighterLayout(Context context) {
		super(context);
	}
	
	
	public HighlighterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public HighlighterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setController(BrowserViewController controller){
		this.controller = controller;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(this.getVisibility() == View.VISIBLE)
			if(controller!= null){
				controller.showHelpStage(false);
			}
	}
}
