package com.renrino.appviewer.adapters;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Generic helper class to store views in holder pattern
 */
public class ListItemViewHolder {
	/**
	 * Fields stay null for layouts that lack the matching view.
	 */
	public TextView textMain;
	public TextView textDetail;
	public Spinner spinner;
	public CheckBox checkBox;
}
