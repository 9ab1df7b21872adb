/*
 * Callback that receives the action string a displayed page asks to run.
 */
package com.renrino.appviewer;

public interface ActionListener {
	public void onAction(String action);
}
