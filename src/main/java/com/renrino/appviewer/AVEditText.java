/*
 * An EditText that hands each input method a BackspaceInputConnection wrapping the platform's
 * default connection, and keeps a KeyEventListener that callers set through setInputListener.
 */
package com.renrino.appviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class AVEditText extends EditText {
	KeyEventListener inputListener;

	public AVEditText(Context context) {
		super(context);
	}

	public AVEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AVEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInputListener(KeyEventListener inputListener){
		this.inputListener = inputListener;
	}

	@Override
	public InputConnection onCreateInputConnection (EditorInfo outAttrs){
		InputConnection conn = super.onCreateInputConnection(outAttrs);
		// The default connection is built first so the wrapper can pass through whatever it does
		// not handle itself.
		return new BackspaceInputConnection(this, conn, true);
	}
}
