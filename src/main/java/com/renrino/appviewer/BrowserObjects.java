/*
 * Keeps the ordered list of browser tabs, the index of the selected one and a bounded set of
 * visited domains, and reports each add, removal, selection change and update to one listener.
 * add, remove, tabUpdated and the two setters call that listener without a null check, so
 * setDelegate must run first. The listener is transient, so after deserialization it is null until
 * setDelegate is called again. activeIndex is -1 when nothing is selected and is shifted on
 * removal so it keeps pointing at the same tab.
 */
package com.renrino.appviewer;

import android.webkit.WebView;

import com.renrino.appviewer.controller.RemoteViewBrowser;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.LRUSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class BrowserObjects implements Serializable,Iterable<BrowserObject>{

	private static final long serialVersionUID = 1L;
	/**
	 * Capacity passed to the domainsVisited set when it is created.
	 */
	public static final int MAX_COOKIE_URL_CACHE_SIZE = 1000;
	
	int activeIndex = -1;
	ArrayList<BrowserObject> objects;
	transient BrowserObjectsListener callback;
	
	public LRUSet<String> domainsVisited;
	
	public BrowserObjects(){
		domainsVisited = new LRUSet<String>(MAX_COOKIE_URL_CACHE_SIZE);
		objects  = new ArrayList<BrowserObject>();
	}
	
	/**
	 * start serial no from 0
	 * @return index of the added object
	 */
	public int add(BrowserObject callingTab, RemoteViewBrowser remoteBrowser,WebView webview, String title, String url, boolean intentCreated, String tabId,boolean flashMode){
		
		
		// The tab is appended, so the returned index is always the last one, e.g. 2 when two tabs
		// already exist; adding does not make it active.
		BrowserObject object = new BrowserObject(this,callingTab, remoteBrowser,webview, title, url, intentCreated, tabId,flashMode);
		objects.add(object);
		
		callback.onBrowserAdded(this,object);
		return objects.size()-1;
	}

	/**
	 * finds object associated with the uniqueId
	 * @return index or -1 if not found
	 */
	public int findObjectByUniqueId(UUID uuid){
		for(int i=0; i<objects.size();i++){
			BrowserObject object = objects.get(i);
			if(object.getUniqueId().equals(uuid))
				return i;
		}
		return -1;
	}
	
	public BrowserObject get(int idx){
		return objects.get(idx);
	}
	
	public BrowserObject getActiveObject() {
		// Falls back to the first tab when activeIndex is -1 or out of range, so this returns null
		// only for an empty list, while getActiveObjectIndex can still report -1.
		return (activeIndex >= 0 && activeIndex <=objects.size()-1) ? get(activeIndex): (size()==0 ? null: get(0));
	}
	
	public int getActiveObjectIndex() {
		return activeIndex;
	}
	
	/**
	 * Tabs and the domain set are copied through their own copy methods, but the same listener is
	 * shared and activeIndex is copied unchanged.
	 */
	public BrowserObjects getCopy(){
		BrowserObjects newObjs = new BrowserObjects();
		newObjs.callback = this.callback;
		newObjs.activeIndex = this.activeIndex;
		newObjs.objects = new ArrayList<BrowserObject>();
		for(BrowserObject obj: objects){
			newObjs.objects.add(obj.getCopy());
		}
		newObjs.domainsVisited = (LRUSet<String>) this.domainsVisited.clone();
		return newObjs;
	}
	
	public BrowserObject getObjectForWebview(WebView webview){
		for(int i=0; i<objects.size();i++){
			// Matches by reference, not by equals.
			if(objects.get(i).getBrowser() == webview){
				return objects.get(i);
			}
		}
		return null;
	}
	
	@Override
	public Iterator<BrowserObject> iterator() {
		return objects.iterator();
	}
	
	/**
	 * The index must be in range or ArrayList throws before any bookkeeping runs.
	 */
	public void remove(int i){
		objects.remove(i);
		
		// Removing index 1 while 3 is active makes it 2; removing the active tab clears it to -1
		// and reports the deselection before the close.
		if(activeIndex > i){
			activeIndex--;
		}else if (activeIndex == i){
			activeIndex = -1;
			callback.onBrowserSelected(this,-1);
		}
		
		callback.onBrowserClosed(this,i);
	}
	
	public void setActiveObject(BrowserObject object) {
		// Matches by reference; an object not in the list, or one already active, leaves the
		// selection and listener untouched. Unlike setActiveObjectIndex, this does not update
		// lastActivatedTime.
		for(int i=0; i<objects.size(); i++){
			if(objects.get(i) == object){
				if(i != activeIndex){
					activeIndex = i;
					callback.onBrowserSelected(this,activeIndex);
				}
			}
		}
	}
	
	public void setActiveObjectIndex(int index) {
		// An out-of-range index is only logged, and reselecting the current index fires no
		// callback.
		if(index >=0 && index < objects.size()){
			if(index!=activeIndex){
				activeIndex = index;
				objects.get(index).lastActivatedTime = System.currentTimeMillis();
				callback.onBrowserSelected(this,activeIndex);
			}
		}else { CommonUtils.logDebug("Invalid tab index selected, ignoring"); }
	}

	
	public void setDelegate(BrowserObjectsListener callback){
		this.callback = callback;
	}
	
	public int size(){
		return objects.size();
	}
	
	/**
	 * 'BrowserObject' has changed and a possible UI update may be requested
	 */
	public void tabUpdated(BrowserObject o) {
		// Matches by reference and fires once for each position holding this object.
		for(int i=0; i<objects.size(); i++){
			if(objects.get(i) == o){
				callback.onBrowserReplaced(this,i, o);
			}
		}
	}
}
