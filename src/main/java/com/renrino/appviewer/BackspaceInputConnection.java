/*
 * Wraps an input method's connection so that a one-character backspace, whether it arrives as
 * deleteSurroundingText(1, 0) or as a DEL key press, goes to the owning AVEditText's inputListener
 * instead of editing the text. Every other edit passes through to the wrapped connection.
 */
package com.renrino.appviewer;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

class BackspaceInputConnection extends InputConnectionWrapper
{
    final AVEditText editText;

    public BackspaceInputConnection(AVEditText avEditText, InputConnection target, boolean mutable)
    {
        super(target, mutable);
        editText = avEditText;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength)
    {       
    	// A backspace may arrive as deleteSurroundingText(1, 0); turn it into DEL key events
        if (beforeLength == 1 && afterLength == 0)
        {
        	// Both events go through this class's sendKeyEvent. The DOWN event reaches the
        	// listener and returns false, so the && short-circuits, the UP event is never sent and
        	// the call reports false.
        	return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
        					sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));        	
        }
        
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {   
    	if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_DEL)
        {
    		if(editText.inputListener != null)
    		{
    			editText.inputListener.handleKeyEvent(event);
    		}
    		
            // Returning false without calling super keeps DEL away from the wrapped connection, so
            // the text changes only through what the listener does.
            return false;
        }

        // Handle all other keys in the default way.
        return super.sendKeyEvent(event);
    }
}
