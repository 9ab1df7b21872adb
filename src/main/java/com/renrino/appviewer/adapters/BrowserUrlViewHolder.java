package com.renrino.appviewer.adapters;

import android.widget.TextView;

/**
 * Generic view holder for browser item
 */

class BrowserUrlViewHolder {
	TextView title;
	TextView url;	  
}
