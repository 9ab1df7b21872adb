package com.renrino.appviewer;

import android.view.View;
import android.webkit.WebView;

import com.renrino.appviewer.controller.BrowserSettingsController;
import com.renrino.appviewer.controller.RemoteViewBrowser;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.remote.RemoteUtils;
import com.renrino.vpn.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class BrowserObject implements Serializable {
	/**
	 * Changing this value breaks the loading of saved tabs; transient fields are not restored and
	 * come back as defaults.
	 */
	static final long serialVersionUID = 200000000L; // version number to maintain save data compatibility

	public transient BrowserObjects parent;
	private transient WebView browser;
	private ArrayList<BrowserURLObject> historyList;
	private String weburl;
    public long lastActivatedTime = 0;
	private String webtitle;
	public transient boolean isLoading;
	private transient boolean flashMode;
	public transient RemoteViewBrowser remoteBrowser;
	private transient String tabId;
	private UUID uniqueId;
	public UUID creatorUniqueId;
	private int historyPosition;
	private transient long lastHistoryUpdate = 0;
	private boolean intentCreator;
	private boolean useDesktopVersion = false;

    public BrowserObject(BrowserObjects parent, BrowserObject creator, RemoteViewBrowser remoteBrowser, WebView browser, String webtitle, String weburl, boolean intentCreator, String tabId, boolean flashMode)
    {
    	this.parent = parent;
    	this.webtitle = webtitle;
    	this.weburl = weburl;
    	this.browser = browser;
    	this.remoteBrowser = remoteBrowser;
    	this.flashMode = flashMode;
    	this.historyList = new ArrayList<BrowserURLObject>();
    	// For example, with history [C, B, A] and position 1, the tab is showing B.
    	historyPosition = 0; // history pointer stays at newest, index moves opposite of browser movement
    	// 0 = newest, if go back X times, then index = X
    	uniqueId = UUID.randomUUID();
    	if (creator!=null)
    	{
    		creatorUniqueId = creator.getUniqueId();
    	}
    	this.intentCreator = intentCreator;
    	lastActivatedTime = System.currentTimeMillis();
    	this.tabId = tabId;
    }

	// when a page is navigated to, it replaces all ahead history and adds the new page history
    private void addHistoryEntry(String pageTitle, String pageUrl)
    {
		// before adding new history item, delete data ahead						
    	// if user was looking back 5, remove top 5 and step back
    	if (historyPosition<=0)
    	{
    		historyPosition = 0;
    	}
    	// Drops the entries that are newer than the current one. With position 2 in [D, C, B, A],
    	// D and C are removed before the new page goes to the front.
    	for (int i=0; i<historyPosition; i++)
    	{
    		if (getHistoryList().size()>0)
    		{
    			getHistoryList().remove(0);
    		}
    	}
		// reset history position to 0 newest item
		historyPosition = 0;
		getHistoryList().add(0, new BrowserURLObject(pageTitle, pageUrl));
    }

	public void enableDesktopVersion(){
    	useDesktopVersion = true;
    	refreshUserAgent();
	}

	// get network browser
	public WebView getBrowser() {
		return browser;
	}

	// copy of this tab, history entries cloned
	public BrowserObject getCopy() {
		
    	// Passing a null creator leaves creatorUniqueId unset, so it is copied by hand right
    	// after. The uniqueId is also overwritten, so the copy shares its identity with the
    	// original.
    	BrowserObject newobject = new BrowserObject(parent, null, remoteBrowser, browser, webtitle, weburl, intentCreator, tabId, flashMode);
    	newobject.creatorUniqueId = creatorUniqueId;
    	newobject.isLoading = isLoading;
    	newobject.lastHistoryUpdate = lastHistoryUpdate;
    	newobject.historyPosition = historyPosition;
    	newobject.uniqueId = uniqueId;
    	// clone each history list item:
    	newobject.historyList = new ArrayList<BrowserURLObject>();
    	for (BrowserURLObject item: historyList)
    	{
    		// Each entry is copied so that edits to the copy's history leave the original
    		// untouched.
    		newobject.historyList.add(item.getCopy());
    	}
    	return newobject;
	}

	public UUID getCreatorUniqueId() {
		return creatorUniqueId;
	}

	public ArrayList<BrowserURLObject> getHistoryList() {
		return historyList;
	}

	public String getTabId() {
		return tabId;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public String getUserAgentString() {
		if(useDesktopVersion){
			return BrowserSettingsController.userAgentStrings[1];
		}
		return null;
	}

	// get abstracted browser type
	public View getView() {
		return isFlashMode() ? remoteBrowser : getBrowser();
	}

	public String getWebtitle() {
		return webtitle;
	}

	public String getWeburl() {
		return weburl;
	}

	public boolean goBack() // can be network or flash mode
	{
		if (getHistoryList().size()==0) // there was never any page loaded...
		{
			return false; // canceling back click
		}
		// Moving back means moving toward older entries, which have higher indexes; at the oldest
		// entry the position is clamped and false is returned.
		historyPosition += 1;
		if (historyPosition>getHistoryList().size()-1)
		{
			historyPosition = getHistoryList().size()-1;
			return false; // canceling back click
		}
		else
		{
			BrowserURLObject urlObject = getHistoryList().get(historyPosition);
			if (urlObject == null)
			{
				return false; // canceling back click
			}
			else
			{
				if (isFlashMode())
				{
					if (remoteBrowser!=null)
					{
						remoteBrowser.loadUrl(urlObject.getWeburl());									
					}
				}
				else
				{
					if (browser!=null)
					{
						browser.loadUrl(urlObject.getWeburl());
					}
				}
			}
		}
		return true; // performed a back click
	}

	public void goForward() // can be network or flash mode
	{
		if (getHistoryList().size()==0) // there was never any page loaded...
		{
		}
		else
		{
			// Moving forward means moving toward index 0; if the position is already 0 it stays
			// there and no page is loaded.
			historyPosition -= 1;
			if (historyPosition<0)
			{
				historyPosition = 0;
			}
			else
			{
				BrowserURLObject urlObject = getHistoryList().get(historyPosition);
				if (urlObject != null)
				{
					if (isFlashMode())
					{
						if (remoteBrowser!=null)
						{
							remoteBrowser.loadUrl(urlObject.getWeburl());									
						}
					}
					else
					{
						if (browser!=null)
						{
							browser.loadUrl(urlObject.getWeburl());
						}
					}
				}
			}
		}
	}

	public boolean isFlashMode() {
		return flashMode;
	}

	public boolean isIntentCreated() {
		return intentCreator;
	}

	public boolean isPopup() {
		// A tab counts as a popup exactly when it was opened by another tab.
		return creatorUniqueId!=null;
	}

	public void refreshUserAgent(){
		if(getBrowser() != null){
			int user_agent_settings = BrowserSettingsController.getUserAgentSetting();

			// Any setting above 4 falls back to entry 0.
			String user_agent = BrowserSettingsController.userAgentStrings[ user_agent_settings <= 4 ? user_agent_settings : 0];

			// Only setting 0 allows the per-tab desktop override, and only setting 0 gets the
			// extra user agent text appended.
			if(user_agent_settings == 0){
				user_agent = getUserAgentString() != null ? getUserAgentString() : user_agent;

				user_agent += " " + CommonUtils.getOverriddenString(R.string.vpn_user_agent_addition);
			}

			getBrowser().getSettings().setUserAgentString(user_agent);

			// Reloads the page so the new user agent takes effect.
			getBrowser().reload();
		}
	}

	public void reload() // can be network or flash mode
	{
		if (isFlashMode())
		{
			if (remoteBrowser!=null)
			{
				RemoteUtils.log("Flash reloading...");
				remoteBrowser.reload();									
			}
		}
		else
		{
			if (browser!=null)
			{
				browser.reload();
			}
		}
	}

	public void setBrowser(WebView browser) {
		this.browser = browser;
	}

	public void setFlashMode(boolean flashMode) {
		this.flashMode = flashMode;
		// Switching modes always clears the loading flag.
		this.isLoading = false;
	}

	public void setHistoryList(ArrayList<BrowserURLObject> historyList) {
		this.historyList = historyList;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	// records a location change of this tab in its history
	public void updateLocation(String title, String url)
	{
		String webtitle = title;
		String weburl = url;
		
		if (weburl == null)
		{
			return;
		}
		else if (weburl.trim().isEmpty())
		{
			return;
		}
		// adds to history list if history position is 0
		// otherwise, position gets bumped to 1 to show ahead pointer on back history
		if (webtitle == null)
		{
			webtitle = weburl;
		}
		else if (webtitle.trim().isEmpty())
		{
			webtitle = weburl;
		}
		// An unchanged title and url means nothing is recorded and no tabUpdated notification is
		// sent.
		if (webtitle.equals(this.webtitle)&&weburl.equals(this.weburl))
		{
			return;
		}
		this.webtitle = webtitle;
		this.weburl = weburl;
		// The parent is notified before the history is updated, and even when the history update
		// returns early further down.
		parent.tabUpdated(this);
		// update might happen from ahead history, such as a redirect in http, to make sure we don't enter same location in history, check for it
		if (getHistoryList()==null)
		{
			setHistoryList(new ArrayList<BrowserURLObject>());
			historyPosition = 0;
		}
		if (historyPosition<0)
		{
			historyPosition = 0;
		}
		// Brings a stale position back into range; with an empty list the position stays 0.
		if (historyPosition>=getHistoryList().size()&&getHistoryList().size()>0)  // if size == 0, then historyIndex must stay zero
		{
			historyPosition = getHistoryList().size()-1;
		}
		if (getHistoryList().size()==0)
		{
    		addHistoryEntry(webtitle,weburl);
    		lastHistoryUpdate = System.currentTimeMillis();
		}
		else
		{
			String entryUrl = getHistoryList().get(historyPosition).getWeburl();
			String entryTitle = getHistoryList().get(historyPosition).getWebtitle();
			// always write updates or latest
			if (entryUrl.compareTo(weburl)==0)
			{
        		getHistoryList().get(historyPosition).setWebtitle(webtitle);
        		lastHistoryUpdate = System.currentTimeMillis();
			}
    		else
    		{
				long currentTime = System.currentTimeMillis();
    			boolean rewritehistory = false;
    			if (historyPosition==0)
    			{
    				// A url change within 2 seconds of the last update at the newest entry
    				// overwrites that entry instead of adding one, so redirects leave a single
    				// entry. The limit is 5 seconds when that entry's title is still just its url.
    				if (currentTime - lastHistoryUpdate < 2000)
    					// wait 2 secs before shifting into new history item for redirects
    				{
    					rewritehistory = true;
    				}
    				else if (entryUrl.equals(entryTitle)&&(currentTime - lastHistoryUpdate < 5000))
    				{
    					rewritehistory = true;
    				}
    			}
				if (rewritehistory)
				{
					getHistoryList().get(0).setWebtitle(webtitle);
    				getHistoryList().get(0).setWeburl(weburl);
					lastHistoryUpdate = System.currentTimeMillis();
				}
				else if (historyPosition!=0&&(getHistoryList().get(historyPosition-1).getWeburl().equals(weburl)||(getHistoryList().size()>=historyPosition+2&&getHistoryList().get(historyPosition+1).getWeburl().equals(weburl))))
    			{
    				// the location equals a neighbouring history item, so nothing is inserted
    				return;
    			}
    			else
    			{
    				RemoteUtils.log("more than a second since history insert");
	    			addHistoryEntry(webtitle,weburl);
	    			// If the new entry was added at position 0, the redirect timer restarts from
	    			// now.
	    			if (historyPosition==0) // set last history time only when an item was actually inserted
	    			{
	    				lastHistoryUpdate = System.currentTimeMillis();
	    			}
    			}
    		}
		}
		// clear history above 100 items
		if (getHistoryList().size()>100)
		{
			getHistoryList().remove(getHistoryList().size()-1);
		}
	}
}
