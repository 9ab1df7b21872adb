/*
 * Builds settings-style list rows of several kinds from ListItemObject entries, choosing the
 * layout by each item's widget-type ordinal. getView inflates a row once per recycled view and
 * caches its child views in a ListItemViewHolder under the R.id.holder tag. On every bind it
 * writes the row position under R.id.pos on the views that raise events. The adapter handles
 * clicks and spinner selections itself, reads that position tag back and forwards the index to its
 * ListItemListener, while checkbox changes go straight into the item's checked flag.
 */
package com.renrino.appviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrino.appviewer.ListItemObject;
import com.renrino.vpn.R;

import java.util.ArrayList;

/**
 * Customized adapter class, responsible for inflating
 * proper view based on cell type. 
 *
 */
public class ListItemAdapter extends BaseAdapter implements OnClickListener, OnItemSelectedListener {

	private Context context;
	ArrayList<ListItemObject> items;

	private LayoutInflater inflater;
	private ListItemListener listener;
	/**
	 * Applies only to detail-text rows; setCheckboxVisible affects rows bound by later getView
	 * calls.
	 */
	private boolean checkboxVisible;

	public ListItemAdapter(ListItemListener listener, Context context, ArrayList<ListItemObject> items) {
		checkboxVisible = false;

		inflater = LayoutInflater.from(context);
		this.items = items;
		this.context = context;
		this.listener = listener;
	}

	private ListItemObject getListItem(int position) {
		return this.items.get(position);
	}

	public void setCheckboxVisible(boolean visible) {
		checkboxVisible = visible;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * The value returned here must lie in 0..getViewTypeCount()-1, so getWidgetType must hold a
	 * WIDGET_TYPE ordinal for every item.
	 */
	@Override
	public int getItemViewType(int position) {
		// widget type ordinal of the item
		return this.items.get(position).getWidgetType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// get the type of cell out of hte model

		ListItemViewHolder holder;

		int type = getItemViewType(position);
		//inflate cells

		if (convertView == null) {
			holder = new ListItemViewHolder();
			
			// Only these five ordinals inflate a layout, and each branch fills only the holder
			// fields its layout has, so the other fields stay null.
			if (type == ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal()) {
				// plain text ListItemObject
				convertView = inflater.inflate(R.layout.listitem_text,
						null);
				holder.textMain = (TextView) convertView.findViewById(R.id.mainText);
			}
			else if (type == ListItemObject.WIDGET_TYPE.TYPE_SEPARATOR.ordinal()) {
				// separator ListItemObject
				convertView = inflater.inflate(R.layout.listitem_separator,
						null);
				holder.textMain = (TextView) convertView.findViewById(R.id.textSeparator);
			}
			else if (type == ListItemObject.WIDGET_TYPE.TYPE_DETAILTEXT.ordinal()) {
				// text + detail text ListItemObject
				convertView = inflater.inflate(R.layout.listitem_textwithdetailtext, null);

				holder.textMain = (TextView) convertView.findViewById(R.id.mainText);
				holder.textDetail = (TextView) convertView.findViewById(R.id.detailText);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkboxChoice);

				// Only detail-text rows get click handling: the row and both texts report to
				// onClick, which reads the position tag each of them carries.
				holder.textDetail.setOnClickListener(this);
				holder.textMain.setOnClickListener(this);
				convertView.setOnClickListener(this);
			}
			else if (type == ListItemObject.WIDGET_TYPE.TYPE_TEXTCHECKBOX.ordinal()) {
				// text + checkbox ListItemObject
				convertView = inflater.inflate(R.layout.listitem_textwithcheckbox,
						null);
				holder.textMain = (TextView) convertView.findViewById(R.id.mainText);
			}
			else if (type == ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal()) {
				// text + spinner text ListItemObject
				convertView = inflater.inflate(R.layout.listitem_textspinner,
						null);

				holder.textMain = (TextView) convertView.findViewById(R.id.mainText);
				holder.spinner = (Spinner) convertView.findViewById(R.id.spinnerChoice);
			}

			//set tag to cell
			convertView.setTag(R.id.holder, holder);
		}
		else {
			// we've just avoided calling findViewById() on resource everytime
			// just use the viewHolder
			holder = (ListItemViewHolder) convertView.getTag(R.id.holder);
		}
		//finally set other options here

		convertView.setTag(R.id.pos, Integer.valueOf(position));

		// A recycled row can now show a different item, so the position tags are rewritten on
		// every bind for the click and checkbox handlers to read.
		if (type == ListItemObject.WIDGET_TYPE.TYPE_DETAILTEXT.ordinal()) {
			holder.textMain.setTag(R.id.pos, position);
			holder.textDetail.setTag(R.id.pos, position);

			if (checkboxVisible) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setTag(R.id.pos, position);
				// The tag is updated before setChecked, so a listener still attached from the
				// row's previous binding writes the new item's own value back rather than changing
				// the old item.
				holder.checkBox.setChecked(items.get(position).isChecked());

				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The index comes from the tag at change time, so it follows whatever item
						// the row currently shows.
						int index = (Integer)buttonView.getTag(R.id.pos);
						items.get(index).setChecked(isChecked);
					}
				});
			}
			else {
				holder.checkBox.setVisibility(View.GONE);
			}
		}

		holder.textMain.setText(this.items.get(position).getTitle());

		// A null subtitle leaves the detail text as it was, so a recycled row can keep its
		// previous item's subtitle.
		if (type == ListItemObject.WIDGET_TYPE.TYPE_DETAILTEXT.ordinal() && this.items.get(position).getSubtitle() != null) {
			holder.textDetail.setText(this.items.get(position).getSubtitle());
		}

		if (type == ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal()) {

			// Application of the Array to the Spinner
			ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, this.getListItem(position).getChoices());
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down vieww
			holder.spinner.setAdapter(spinnerArrayAdapter);

			holder.spinner.setTag(R.id.pos, position);

			// The listener is detached while the item's stored choice is applied, then reattached
			// so later selections reach onItemSelected with this row's position tag.
			holder.spinner.setOnItemSelectedListener(null);
			holder.spinner.setSelection(this.getListItem(position).getSelectedIndex(), false);
			holder.spinner.setOnItemSelectedListener(this);
		}

		return convertView;
	}

	/**
	 * All different types of cells - so return the length
	 */
	@Override
	public int getViewTypeCount() {
		return ListItemObject.WIDGET_TYPE.values().length;
	}

	@Override
	public void onClick(View v) {
		// The tag holds the item position set during getView; for example, tapping the detail text
		// of the third row passes 2 to the listener.
		final int position = (Integer)v.getTag(R.id.pos);
		listener.onItemClicked(position);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (view != null) {
			// The spinner's own tag gives the row index, while position is the chosen entry; a
			// null view skips the report.
			final int i = (Integer)parent.getTag(R.id.pos);
			listener.onItemSpinnerSelected(ListItemAdapter.this, i, position);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
