/*
 * Feeds a ListView from a list of browser URL entries, showing each entry's title above its URL in
 * a two-text row layout. getView reuses recycled rows through a BrowserUrlViewHolder stored as the
 * row's tag, so the text views are looked up only when a row is first inflated.
 */
package com.renrino.appviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrino.appviewer.BrowserURLObject;
import com.renrino.vpn.R;

import java.util.ArrayList;

/**
 * Easily retrieve data from stored and extracted
 * web loaded urls in browser.
 *
 */

public class BrowserUrlAdapter extends BaseAdapter {

	private LayoutInflater inflater;  
	/**
	 * Because this list is static, every instance shares it, and each new adapter replaces it for
	 * the others.
	 */
	private static ArrayList<BrowserURLObject> browserUrls;
	
    public BrowserUrlAdapter(Context context, ArrayList<BrowserURLObject> list){  
    	browserUrls = list;  
    	inflater = LayoutInflater.from(context);  
    }  
  
	@Override
	public int getCount() {
		return browserUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return browserUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {  
		BrowserUrlViewHolder holder = null;  

		if(convertView == null){  
			convertView = inflater.inflate(R.layout.listitem_textwithdetailtext, null);
			holder = new BrowserUrlViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.mainText);  
			holder.url = (TextView)convertView.findViewById(R.id.detailText); 
			convertView.setTag(holder);  
		} 
		else {  
			holder = (BrowserUrlViewHolder)convertView.getTag();  
		}

		BrowserURLObject obj = browserUrls.get(position);
		// A null entry leaves the views untouched, so a recycled row keeps the texts of its
		// previous item.
		if (obj != null) {
			holder.title.setText(obj.getWebtitle());
			holder.url.setText(obj.getWeburl());  
		}

		return convertView;
	}
}
