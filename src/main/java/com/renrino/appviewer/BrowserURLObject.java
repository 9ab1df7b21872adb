/*
 * Serializable holder for a title and a URL whose fields can be changed after construction;
 * getCopy builds a new instance that shares the two strings, which Java never mutates.
 */
package com.renrino.appviewer;

import java.io.Serializable;

public class BrowserURLObject implements Serializable{
	
	static final long serialVersionUID =2l;

	private String webtitle;
	private String weburl;

	public BrowserURLObject (String webtitle, String weburl){
		
		this.webtitle= webtitle;
		this.weburl=weburl;
	
	}
	
	public BrowserURLObject getCopy(){
		return new BrowserURLObject(webtitle, weburl);
	}

	public String getWebtitle() {
		return webtitle;
	}

	public String getWeburl() {
		return weburl;
	}

	public void setWebtitle(String webtitle) {
		this.webtitle = webtitle;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}
}
