package com.renrino.appviewer;

import android.view.KeyEvent;

/**
 * Receives key events forwarded from an input connection, such as backspace presses.
 */
public interface KeyEventListener
{
	/**
	 * Handles a key event
	 */
	public void handleKeyEvent(KeyEvent event);
}
