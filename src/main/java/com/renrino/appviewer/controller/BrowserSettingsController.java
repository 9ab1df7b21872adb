/*
 * Drives the browser's settings menu. buildSettingsList fills a ListView with separator, text and
 * spinner rows whose ids are BrowserSettings ordinals, and taps and spinner changes come back
 * through onItemClick and onItemSpinnerSelected into handleSettingClick. That dispatcher persists
 * each choice through CommonUtils, reports the full settings set as one analytics dimension, and
 * tells registered BrowserSettingListeners about changes the browser must react to. It also opens
 * dialogs whose buttons are small listener classes that call back into this controller. Premium
 * features are gated on CommonUtils.isExpired and lead to showUpgradeOrPurchase. buildSettingsList
 * must run before any click is handled, because items is created there.
 */
package com.renrino.appviewer.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amazon.device.iap.PurchasingService;
import com.renrino.appviewer.BrowserObject;
import com.renrino.appviewer.FullScreenWebView;
import com.renrino.appviewer.ListItemObject;
import com.renrino.appviewer.ListItemObject.WIDGET_TYPE;
import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.adapters.ListItemAdapter;
import com.renrino.appviewer.adapters.ListItemListener;
import com.renrino.appviewer.billing.ProductSku;
import com.renrino.appviewer.events.BrowserSettingEvent;
import com.renrino.appviewer.events.BrowserSettingListener;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.appviewer.utils.CommonUtils.StoreTypes;
import com.renrino.appviewer.utils.CommonUtils.UserDimension;
import com.renrino.vpn.R;

import java.util.ArrayList;
import java.util.Calendar;

public class BrowserSettingsController implements ListItemListener, AdapterView.OnItemClickListener
{
	/**
	 * Each row stores one of these ordinals as its setting id, and handleSettingClick compares
	 * against ordinal() too. Adding or reordering constants changes the ids, but rows and handler
	 * stay in step because both read them at runtime.
	 */
	public enum BrowserSettings {
		CONTENT_ADDBOOKMARKS,
		CONTENT_BOOKMARKS,
		CONTENT_HISTORY,
		CONTENT_FULLSCREEN,
		FLASH_BUY,
		FLASH_PREMIUM,
		FLASH_NAVIGATION,
		FLASH_TIME,
		FLASH_BANDWIDTH,
		FLASH_MODE,
		FLASH_PORT,
		FLASH_LOCAL,
		PRIVACY_CLEAR_CACHE,
		PRIVACY_CLEAR_COOKIES,
		PRIVACY_CLEAR_HISTORY,
		PRIVACY_CLEAR_ALL,
		PRIVACY_PRIVATEBROWSING,
		SETTINGS_POPUP,
		SETTINGS_COLORS,
		SETTINGS_USERAGENT,
		SETTINGS_FONTSIZE,
		SETTINGS_IMAGELOAD,
		SETTINGS_SEARCHTEXT,
		SETTINGS_EMAILSUPPORT,
		SETTINGS_ADBLOCK,
		FLASH_ENGINE,
		SETTINGS_AUTOFULLSCREEN,
		DEFAULT_HOMEPAGE,
		FONT_SIZE,
		BOOKMARKS_SHORTCUT,
		DESKTOP_SITE,
		SETTINGS_DONOTTRACK,
		HISTORY_SHORTCUT,
		SETTINGS_RUN_TUTORIAL_AGAIN,
		THEME_COLOR;

	}

	/**
	 * Backs the adapter and is indexed by list position. It is replaced on every buildSettingsList
	 * call, and positions shift by one when the buy row is present.
	 */
	private ArrayList<ListItemObject> items;
	public ListItemAdapter adapter;
	MainActivity activity;
	private ListView listView;
	BrowserViewController browserManager;
	/**
	 * Entries are held as Object and cast to BrowserSettingListener when notified.
	 * addSettingListener is the only path shown that adds entries, so every entry has that type.
	 */
	protected ArrayList<Object> listeners = new ArrayList<Object>();	
	/**
	 * Parallel to userAgentStrings: the spinner shows these names, and the stored index picks the
	 * string at the same position. Both arrays must keep the same order and length.
	 */
	public static final String [] userAgentNames = new String [] {"Android","Chrome","Firefox","IE","Safari"};
	/**
	 * Index 0 uses the system http.agent property, the device's own agent, instead of a fixed
	 * string.
	 */
	public static final String [] userAgentStrings = new String [] {
		System.getProperty("http.agent"),
		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_4) AppleWebKit/537.1 (KHTML, like " +
										"Gecko) Chrome/21.0.1180.77 Safari/537.1",
		"Mozilla/5.0 (Windows NT 6.1; rv:15.0) Gecko/20120716 Firefox/15.0a2",
		"Mozilla/5.0 (compatible; MSIE 10.6; Windows NT 6.1; Trident/5.0; InfoPath.2; SLCC1; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729; .NET CLR 2.0.50727) 3gpp-gba UNTRUSTED/1.0",
		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/534.55.3 (KHTML, " +
		"like Gecko) Version/5.1.3 Safari/534.53.10"
	};
	
	public BrowserSettingsController(MainActivity activity, ListView listView, BrowserViewController browserManager)
	{
		this.activity = activity; this.listView = listView; this.browserManager = browserManager;
	}
	
	/**
	 * Packs twelve stored settings into one query-style string for a user dimension. With every
	 * getter at its default, the result is
	 * "BW=2&MM=0&FM=0&LA=1&AB=1&FS=0&PU=1&P=2&FZ=3&EG=1&UA=0&DNT=1". Setters call this after
	 * writing, so the report carries the new value.
	 */
	private static void reportSettings()
	{
			String custom =	new StringBuilder("BW=").append(getFlashBandwidth()).append("&MM=")
			.append(getFlashNavigation()).append("&FM=").append(getFlashMode()).append("&LA=").
			append(getFlashLocal()).append("&AB=").append(getAdBlockSetting()).append("&FS=").
			append(getAutoFullscreenSetting()).append("&PU=").append(getPopupSetting()).append("&P=").
			append(getFlashPort()).append("&FZ=").append(getFontSize()).
			append("&EG=").append(getFlashEngine()).append("&UA=").append(getUserAgentSetting()).
			append("&DNT=").append(getDoNotTrackSetting()).toString();				
			
			CommonUtils.trackUserDimension(CommonUtils.UserDimension.Settings, custom);
	}
	
	/**
	 * settingId is a BrowserSettings ordinal; separator rows carry -1 and
	 * are ignored.
	 */
	private void handleSettingClick (int settingId, int position, final int selectedIndex)
	{
		if (settingId < 0) return;
		// Spinner branches update this row so the adapter redraws the new choice; text-row
		// branches never read it.
		ListItemObject item = items.get(position);
		
		// The first four ids form an else-if chain and the rest are separate ifs. Because each id
		// equals a single ordinal, at most one branch runs either way.
		if (settingId == BrowserSettingsController.BrowserSettings.HISTORY_SHORTCUT.ordinal())
		{
			refreshMenu();
			// On first use a tip opens, and its Dismiss button stores historyShortcutUsed before
			// opening history. After that, the shortcut opens history directly.
			if (!isHistoryShortcutUsed())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("History Shortcut").setMessage("You can also look at your history by holding the back or forward button on the top left hand corner of the toolbar for a second.").setPositiveButton("Dismiss", new HistoryTipDismissListener(this));
				// A dialog needs a live window, so while the activity is finishing the tip is
				// skipped. In that case history is not opened either.
				if (!activity.isFinishing())builder.show();
			} 
			else browserManager.showBookmarkHistory();	
		}
		else
		if (settingId == BrowserSettingsController.BrowserSettings.BOOKMARKS_SHORTCUT.ordinal()) 
		{
			refreshMenu();
			browserManager.addDefaultBookmarks();
		}
		else
		if (settingId == BrowserSettingsController.BrowserSettings.DESKTOP_SITE.ordinal()) 
		{	
			refreshMenu();
			// Tabs in flash mode only get the desktop flag. A normal tab also reloads its current
			// URL as converted by toDesktopUrl, and nothing reloads when that conversion returns
			// null.
			if (browserManager.browserObjects.getActiveObject() != null)
			{
				BrowserObject bo =  browserManager.browserObjects.getActiveObject();
				bo.enableDesktopVersion();
				if (!bo.isFlashMode() && bo.getBrowser() != null)
				{
					WebView web = bo.getBrowser();
					String desktop = CommonUtils.toDesktopUrl(web.getUrl());
					if (desktop != null)
						web.loadUrl(desktop);					
				}
			}			
		}		
		else
		if( settingId == BrowserSettingsController.BrowserSettings.PRIVACY_CLEAR_COOKIES.ordinal() ) 
		{	
			// Each clear action asks first. These dialogs are not cancelable, so only Yes or No
			// closes them, and only Yes calls the matching clear method on this controller.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.dialog_clearcookie).setCancelable(false).setPositiveButton(R.string.yes, new ClearCookiesConfirmListener(this))
			      .setNegativeButton(R.string.no, new ClearCookiesCancelListener(this));	
			 builder.create().show();
		}
		if( settingId == BrowserSettingsController.BrowserSettings.PRIVACY_CLEAR_HISTORY.ordinal() ) 
		{	
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.dialog_clearhistory).setCancelable(false).setPositiveButton(R.string.yes, new ClearHistoryConfirmListener(this))
			      .setNegativeButton(R.string.no, new ClearHistoryCancelListener(this));	
			 builder.create().show();
		}
		if( settingId == BrowserSettingsController.BrowserSettings.PRIVACY_CLEAR_CACHE.ordinal() ) 
		{	
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.dialog_clearcache).setCancelable(false).setPositiveButton(R.string.yes, new ClearCacheConfirmListener(this))
			      .setNegativeButton(R.string.no, new ClearCacheCancelListener(this));	
			 builder.create().show();
		}
		if (settingId == BrowserSettingsController.BrowserSettings.PRIVACY_CLEAR_ALL.ordinal()) 
		{	
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.dialog_clearall).setCancelable(false).setPositiveButton(R.string.yes, new ClearAllConfirmListener(this))
			      .setNegativeButton(R.string.no, new ClearAllCancelListener(this));	
			 builder.create().show();
		}
		
		if( settingId == BrowserSettingsController.BrowserSettings.PRIVACY_PRIVATEBROWSING.ordinal() ) 
		{	
			
			// Index 0 is the "On" choice of the On/Off spinner, so turning private browsing on
			// also shows a notice after the value is stored.
			if (item != null) item.setSelectedIndex(selectedIndex);
			setPrivateBrowsing(selectedIndex);	
			if (selectedIndex == 0) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.dialog_privatebrowsing).setCancelable(false).setNegativeButton(R.string.dismiss, new PrivateBrowsingNoticeDismissListener(this));	
			 builder.create().show();
			}
		}
		
		if( settingId == BrowserSettingsController.BrowserSettings.SETTINGS_AUTOFULLSCREEN.ordinal() ) 
		{
			if (item != null)item.setSelectedIndex(selectedIndex);
			setAutoFullscreenSetting(selectedIndex);
			// The layout is redone at once so the new auto or manual choice takes effect without
			// reopening anything.
			browserManager.updateLayout();
		}
		
		if( settingId == BrowserSettingsController.BrowserSettings.CONTENT_BOOKMARKS.ordinal() )			
			browserManager.addDefaultBookmarks();
		
		if( settingId == BrowserSettingsController.BrowserSettings.CONTENT_HISTORY.ordinal() )
			browserManager.showBookmarkHistory();
	
		if( settingId == BrowserSettingsController.BrowserSettings.CONTENT_FULLSCREEN.ordinal() )
			browserManager.enterFullscreen();
		
		if( settingId == BrowserSettingsController.BrowserSettings.SETTINGS_SEARCHTEXT.ordinal() ) 		{
			browserManager.showTextSearch();
			refreshMenu();
		}
	
		if( settingId == BrowserSettingsController.BrowserSettings.DEFAULT_HOMEPAGE.ordinal() )
			showHomepageDialog();

		if (settingId == BrowserSettingsController.BrowserSettings.SETTINGS_COLORS.ordinal() ) 
		{
			refreshMenu();
			showColorPicker();
		}
		if( settingId == BrowserSettingsController.BrowserSettings.SETTINGS_USERAGENT.ordinal() ) 
		{
			if (item != null)item.setSelectedIndex(selectedIndex);
			setUserAgent(selectedIndex);			
		}
		
		if( settingId ==  BrowserSettingsController.BrowserSettings.SETTINGS_POPUP.ordinal() ) 
		{ 
			if (item != null)item.setSelectedIndex(selectedIndex);
			setPopupSetting(selectedIndex);
		}
		
		if( settingId ==  BrowserSettingsController.BrowserSettings.SETTINGS_DONOTTRACK.ordinal() ) 
		{ 
			if (item != null)item.setSelectedIndex(selectedIndex);
			setDoNotTrackSetting(selectedIndex);
			// Changes to do-not-track, bandwidth, mode, font size, theme, port and engine are
			// broadcast to listeners. Popup, user agent, ad block, local access, auto full screen
			// and private browsing changes are only stored.
			notifySettingChanged (new BrowserSettingEvent(this,BrowserSettingsController.BrowserSettings.SETTINGS_DONOTTRACK, selectedIndex));
		}
		
		if( settingId ==  BrowserSettingsController.BrowserSettings.SETTINGS_ADBLOCK.ordinal() ) 
		{
			// Choice 0 is "On". For an expired user the upsell opens, the row and setting are
			// forced to 1 (Off), and the adapter redraws the spinner. The early return skips the
			// normal store below.
			if (selectedIndex == 0 && CommonUtils.isExpired())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(R.string.premium_required)
						.setMessage(R.string.adblock_premium_upgrade)
						.setPositiveButton(R.string.upgrade, new AdBlockUpgradeListener(this))
						.setNegativeButton(R.string.maybe_later, new AdBlockDeclineListener(this));
				builder.show();
				item.setSelectedIndex(1);
				setAdBlockSetting(1);
				adapter.notifyDataSetChanged();
				return;
			}
			if (item != null)item.setSelectedIndex(selectedIndex);
			setAdBlockSetting(selectedIndex);
		}
		
		if( settingId ==  BrowserSettingsController.BrowserSettings.FLASH_BUY.ordinal() ) 
		{
			browserManager.hideMenus();
			showUpgradeOrPurchase(false, "SettingsMenuBuy");
		}
	
		if( settingId ==  BrowserSettingsController.BrowserSettings.FLASH_PREMIUM.ordinal() ) 
		{
			browserManager.hideMenus();
			showUpgradeOrPurchase(false, "SettingsMenuPremium");
		}

		if( settingId ==  BrowserSettingsController.BrowserSettings.FLASH_BANDWIDTH.ordinal() ) 
		{					
			// The choices are "1" to "8" at indices 0 to 7. For an expired user, picking index 6
			// ("7") or 7 ("8") caps both row and setting at index 5 ("6"), redraws the spinner,
			// and broadcasts no change.
			if (CommonUtils.isExpired() && (selectedIndex == 6 || selectedIndex == 7))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(R.string.premium_required)
						.setMessage(R.string.bandwidth_upgrade)
						.setPositiveButton(R.string.upgrade, new BandwidthUpgradeListener(this))
						.setNegativeButton(R.string.maybe_later, new BandwidthDeclineListener(this));
				builder.show();
				item.setSelectedIndex(5);
				setFlashBandwidth(5);
				adapter.notifyDataSetChanged();
				return;
			}
			if (item != null)item.setSelectedIndex(selectedIndex);			
			setFlashBandwidth(selectedIndex);
			notifySettingChanged (new BrowserSettingEvent(this,BrowserSettingsController.BrowserSettings.FLASH_BANDWIDTH, selectedIndex));
		}

		if( settingId == BrowserSettingsController.BrowserSettings.FLASH_LOCAL.ordinal() ) 
		{		
			if (item != null)item.setSelectedIndex(selectedIndex);	
			setFlashLocal(selectedIndex);
		}
		if( settingId ==  BrowserSettingsController.BrowserSettings.FLASH_MODE.ordinal() )
		{
			if (item != null)item.setSelectedIndex(selectedIndex);			
			setFlashMode(selectedIndex);
			notifySettingChanged (new BrowserSettingEvent(this,BrowserSettingsController.BrowserSettings.FLASH_MODE, selectedIndex));
		}
		if( settingId == BrowserSettingsController.BrowserSettings.FONT_SIZE.ordinal() ) 
		{
			if (item != null)item.setSelectedIndex(selectedIndex);
			setFontSize(selectedIndex);
			notifySettingChanged (new BrowserSettingEvent(this,BrowserSettingsController.BrowserSettings.FONT_SIZE, selectedIndex));			
		}
		if( settingId == BrowserSettingsController.BrowserSettings.THEME_COLOR.ordinal() ) 
		{
			if (item != null)item.setSelectedIndex(selectedIndex);
			applyTheme(selectedIndex);
			notifySettingChanged (new BrowserSettingEvent(this,BrowserSettingsController.BrowserSettings.THEME_COLOR, selectedIndex));			
		}

		if( settingId == BrowserSettingsController.BrowserSettings.FLASH_PORT.ordinal() ) 
		{
			if (item != null)item.setSelectedIndex(selectedIndex);	
			setFlashPort(selectedIndex);
			notifySettingChanged (new BrowserSettingEvent(this,BrowserSettingsController.BrowserSettings.FLASH_PORT, selectedIndex));
		}
		
		if( settingId == BrowserSettingsController.BrowserSettings.FLASH_ENGINE.ordinal() ) 
		{
			if (item != null)item.setSelectedIndex(selectedIndex);	
			setFlashEngine(selectedIndex);			
			notifySettingChanged (new BrowserSettingEvent(this,BrowserSettingsController.BrowserSettings.FLASH_ENGINE, selectedIndex));
		}
		
		if( settingId ==  BrowserSettingsController.BrowserSettings.FLASH_TIME.ordinal() ) 
		{
			refreshMenu();
			browserManager.toggleFlashMode();
		}
		
		if( settingId ==  BrowserSettingsController.BrowserSettings.SETTINGS_EMAILSUPPORT.ordinal() ) 
		{
			refreshMenu();
			// Opens a mail composer whose subject is the app name followed by "Help". The HTML
			// body ends in diagnostics shaped like "<app description> - <guid>:<avid> -
			// MODEL-PRODUCT-v<SDK level>".
			CommonUtils.sendEmail(activity,
					new String[] { "support@vendor.example" }, "",
					CommonUtils.getOverriddenString(R.string.app_name) + "Help", 
					new StringBuilder()
					.append("<br/><br/>------------------------------------------<br/>Please be specific " +
								"about the nature of problem you encountered, help needed or features you " +
								"are requesting so we can help better.<br/><br/>We always try to reply to " +
								"support email within 3 business days though this may not always be possible.<br/><br/>")
								.append(CommonUtils.getAppDescription(activity))
								.append(" - ")
								.append(CommonUtils.getGuid()+":"+CommonUtils.getAvid())
								.append(" - ")
								.append(android.os.Build.MODEL)
								.append("-")
								.append(android.os.Build.PRODUCT)
								.append("-v")
								.append(android.os.Build.VERSION.SDK_INT)
					.toString());
		}
		
		if( settingId ==  BrowserSettingsController.BrowserSettings.SETTINGS_RUN_TUTORIAL_AGAIN.ordinal() ) 
		{
			// Menus close first. helpStage is rewound to 0 before showHelpStage runs, so that call
			// sees the reset value.
			browserManager.hideMenus();
			CommonUtils.setIntSetting(CommonUtils.SettingNames.helpStage,0); //reset to defaults
			browserManager.showHelpStage(false);
		}		
	}
	
	/**
	 * Stored as a long setting; getCurrentSessions reads it back and returns 0 when nothing is
	 * stored.
	 */
	public static void setCurrentSessions (long numSessions)
	{
		CommonUtils.setLongSetting(CommonUtils.SettingNames.cursess, numSessions);
		CommonUtils.logDebug("Setting current sessions:"+numSessions);
	}
	
	public static void setAdsContinuous ( boolean b)
	{
		CommonUtils.setBooleanSetting(CommonUtils.SettingNames.adscont, b);
	}
	
	@Override
	public void onItemClicked(int position)
	{
		
	}
	
	@Override
	public void onItemSpinnerSelected(ListItemAdapter listAdapter, int position, int selectedIndex) {
		// Spinner rows report the chosen index here. The row's own setting id, not its position,
		// picks the branch.
		handleSettingClick (items.get(position).getSettingId(), position,selectedIndex);
	}

	void notifySettingChanged( BrowserSettingEvent event )
	{
		// Listeners run in registration order on the calling thread, and each receives the same
		// event object.
		for( int i = 0; i < listeners.size(); i++ )
			( (BrowserSettingListener) listeners.get(i) ).onSettingChanged( event );
	}
	
	public void addSettingListener( BrowserSettingListener listener )
	{
		// Duplicates are skipped, so a listener registered twice is still notified only once per
		// change.
		if( !listeners.contains( listener ) )
			listeners.add( listener );
	}
	/**
	 * Tries the bundled upgrade.zip page first. If it loads, the page is added over the main
	 * layout with Upgrade and Close buttons, plus an action listener holding the same two actions;
	 * otherwise the purchase starts directly. source tags every analytics event of the flow.
	 */
	public void showUpgradeOrPurchase(boolean canSkipTrial, final String source) 
	{	
		FullScreenWebView fullScreenView = new FullScreenWebView(activity);
		String zipFile = "upgrade.zip";
		
		if (!fullScreenView.loadArchive(zipFile)) //failed to load archive, go to purchase directly
			purchaseUpgrade(canSkipTrial,source);
		else
		{
			// The show event is recorded only when the page actually appears; the direct path
			// records just the buy click.
			CommonUtils.trackEvent(CommonUtils.EventCategory.Commerce,CommonUtils.EventAction.BuyShowMessage, 
					source);
			((ViewGroup)activity.findViewById(R.id.mainLayout)).addView(fullScreenView);
			fullScreenView.addButton("Upgrade", new UpgradePagePurchaseAction(this, canSkipTrial, source));
			
			fullScreenView.addButton("Close", new UpgradePageCloseAction(this, source));		
			fullScreenView.actionListener = new UpgradePageActionListener(new UpgradePagePurchaseAction(this, canSkipTrial, source), new UpgradePageCloseAction(this, source));
		}		
	}
	
	/**
	 * Branches on the store type, and any other store type does nothing. With nothing stored in
	 * purchaseOrSubscription, the Amazon path reads 0 and buys the lifetime SKU, while the Google
	 * Play path reads 1 and buys the annual subscription, because the two reads use different
	 * defaults.
	 */
	final void purchaseUpgrade(boolean canSkipTrial, String source)
	{
		if (CommonUtils.getStoreType() == CommonUtils.StoreTypes.AMAZON) 
		{
			// When the billing observer's isPurchased returns false, an apology dialog ends the
			// flow and no purchase request is sent.
			if (!((MainActivity) activity).amazonBillingObserver.isPurchased() ) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(R.string.not_available)
						.setMessage(R.string.we_are_sorry_but_purchase_is_not_available_at_this_time_please_try_again_later)
						.setPositiveButton(R.string.okay, new PurchaseUnavailableDismissListener(this));
				builder.show();
				return;
			}

			if (CommonUtils.getIntSetting(CommonUtils.SettingNames.purchaseOrSubscription, 0) == 0) 
			{
				CommonUtils.trackEvent(CommonUtils.EventCategory.Commerce,CommonUtils.EventAction.BuyClick, source);
		    	Object requestId = PurchasingService.purchase(ProductSku.LIFETIME.getSku());
		    	CommonUtils.logDebug("onBuyEntitlementClick: requestId ("+ requestId + ")");
			} 
			else 
			{
		    	CommonUtils.trackEvent(CommonUtils.EventCategory.Commerce,CommonUtils.EventAction.BuyClick, source);
		    	Object requestId = PurchasingService.purchase(ProductSku.SUBSCRIPTION.getSku());
		    	CommonUtils.logDebug("onBuySubscriptionClick: requestId (" + requestId  + ")");
			}
		}
		else
		if (CommonUtils.getStoreType() == CommonUtils.StoreTypes.GOOGLEPLAY) 
		{
			// Without a ready billing helper, the Google Play path does nothing, not even an
			// analytics event.
			if (activity.getIabHelper() != null && activity.getIabHelper().isReady()) 
			{			
				final Calendar calendar = Calendar.getInstance();
				String sku = (CommonUtils.getIntSetting(CommonUtils.SettingNames.purchaseOrSubscription, 1) == 0) ? 
					CommonUtils.getOverriddenString(R.string.com_renrino_photon_lifetime) 
					: CommonUtils.getOverriddenString(R.string.com_renrino_vpn_annualsubscription);
				CommonUtils.trackEvent(CommonUtils.EventCategory.Commerce, CommonUtils.EventAction.BuyClick, source);
				activity.getIabHelper().launchPurchaseFlow(activity, sku);
			}
		}	
	}
	
	/**
	 * Stores the index, then refreshes every open tab so existing tabs switch agents at once.
	 */
	public void setUserAgent(int userAgentIndex)
	{
		CommonUtils.setIntSetting(CommonUtils.SettingNames.SETTINGS_USERAGENT, userAgentIndex);
		
		for (BrowserObject obj : browserManager.getBrowserObjects())
			obj.refreshUserAgent();
		
		reportSettings();
	}
	
	public static int getUserAgentSetting()
	{
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.SETTINGS_USERAGENT, 0);
	}
	
	/**
	 * The picker opens at black, not at the stored colour; ColorPickerListener stores the chosen
	 * colour on OK.
	 */
	public void showColorPicker()
	{
		yuku.ambilwarna.AmbilWarnaDialog dialog = new yuku.ambilwarna.AmbilWarnaDialog(activity, Color.BLACK, new ColorPickerListener(this));
		dialog.show();
	}
	
	/**
	 * Calls clearCache(true), which also removes disk files, on each tab that has a WebView. An
	 * exception from any tab is swallowed and ends the loop.
	 */
	final void clearWebViewCache() 
	{
		try 
		{
			for (BrowserObject b : browserManager.getBrowserObjects())
				if (b.getBrowser() != null) b.getBrowser().clearCache(true);
		}catch(Exception e){}
	}

	final void clearCookies() 
	{
		// The sync manager is created before CookieManager is used, as older Android versions
		// require. The browser manager's own cookie store is cleared as well when present, so both
		// cookie sources end up empty.
		CookieSyncManager.createInstance(activity.getApplicationContext());
		CookieManager.getInstance().removeAllCookie();
		
		if (browserManager.getCookieStore() != null)
			browserManager.getCookieStore().clear();
	}
	
	/**
	 * Empties each tab's history list and WebView history, then loads the homepage so no tab stays
	 * on a page from the cleared history. The location bar gets a blank title and the homepage
	 * URL.
	 */
	final void clearBrowsingHistory() 
	{
		for (BrowserObject b : browserManager.getBrowserObjects())
		{ 
			if (b.getHistoryList() != null) { b.getHistoryList().clear();  }
			if (b.getBrowser() != null) 
			{ 
				b.getBrowser().clearHistory();
				b.getBrowser().loadUrl(getHomepage());
				b.updateLocation(" ",getHomepage());
			}
		}
		// Runs once after all tabs are reset; resetAllData repeats this call at its end.
		browserManager.startDelayedTask(true);
	}

	/**
	 * The three clears run before closeAllBrowsers, because each of them walks the open browser
	 * objects and would find none afterwards. Tab 0 is selected once the tabs are closed.
	 */
	public void resetAllData() 
	{	
		clearWebViewCache();
		clearCookies();
		clearBrowsingHistory();
		browserManager.closeAllBrowsers();
		browserManager.selectTab(0);
		browserManager.startDelayedTask(true);
	}
	
	/**
	 * Like the other setters, this writes the stored value before calling reportSettings so the
	 * report includes the new choice.
	 */
	private void setAdBlockSetting(int selectedIndex) 
	{
		CommonUtils.setIntSetting(CommonUtils.SettingNames.SETTINGS_ADBLOCK, selectedIndex);
		reportSettings();
	}
	
	public void setFlashNavigation(int selectedIndex) 
	{
		CommonUtils.setIntSetting(CommonUtils.SettingNames.FLASH_NAVIGATION, selectedIndex);
		reportSettings();
	}
	
	private static boolean isHistoryShortcutUsed() 
	{
		return CommonUtils.getBooleanSetting(CommonUtils.SettingNames.historyShortcutUsed, false);
	}
	
	/**
	 * 0 is Auto and 1 is Manual, in the same order as the spinner choices; the default is 0.
	 */
	static int getAutoFullscreenSetting()
	{
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.SETTINGS_AUTOFULLSCREEN, 0);		
	}
	
	/**
	 * The toolbar follows the auto full screen choice: 0 (Auto) lays it over the page and hides it
	 * as the page moves, 1 (Manual) keeps the page below it.
	 */
	static int getToolbarMode()
	{
		return getAutoFullscreenSetting();
	}
	
	private void setAutoFullscreenSetting(int selectedIndex)
	{
		CommonUtils.setIntSetting(CommonUtils.SettingNames.SETTINGS_AUTOFULLSCREEN, selectedIndex);	
		reportSettings();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		handleSettingClick (items.get(position).getSettingId(), position,0);
	}
	
	/**
	 * The default is 1, the Off choice, because index 0 is On in the On/Off rows.
	 */
	public static int getAdBlockSetting() 
	{
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.SETTINGS_ADBLOCK, 1);
	}
	
	public static int getDoNotTrackSetting() 
	{
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.SETTINGS_DONOTTRACK, 1);
	}
	
	/**
	 * The default is 1, the Off choice of the popup row.
	 */
	public static int getPopupSetting() 
	{
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.SETTINGS_POPUP, 1);
	}
	
	/**
	 * A window that the remote session opens gets a tab of its own only while popups are allowed
	 * (1), as onCreateWindow does for pages.
	 */
	static int getNewTabMode() 
	{
		return getPopupSetting();
	}
	
	/**
	 * Removes the stored choices of the settings list, so every getter returns its default again.
	 */
	public static void resetDefaults()
	{
		SettingNames[] names = {SettingNames.FLASH_BANDWIDTH, SettingNames.FLASH_MODE, SettingNames.FLASH_PORT,
				SettingNames.FLASH_ENGINE, SettingNames.FLASH_LOCAL, SettingNames.FLASH_NAVIGATION, SettingNames.PRIVACY_PRIVATEBROWSING,
				SettingNames.SETTINGS_AUTOFULLSCREEN, SettingNames.SETTINGS_POPUP, SettingNames.SETTINGS_ADBLOCK,
				SettingNames.SETTINGS_USERAGENT, SettingNames.SETTINGS_DONOTTRACK, SettingNames.FONT_SIZE, SettingNames.DEFAULT_HOMEPAGE};
		// A null string removes the stored value whatever its type.
		for (SettingNames name : names)
			CommonUtils.setStringSetting(name, null);
		reportSettings();
	}
	
	private static void setDoNotTrackSetting(int selectedIndex) 
	{
		CommonUtils.setIntSetting(CommonUtils.SettingNames.SETTINGS_DONOTTRACK, selectedIndex);
		reportSettings();
	}
	
	
	private static void setFlashBandwidth(int selectedIndex) {

		CommonUtils.setIntSetting(CommonUtils.SettingNames.FLASH_BANDWIDTH, selectedIndex);
		reportSettings();
	}
	
	private static void setFlashMode(int selectedIndex) {

		CommonUtils.setIntSetting(CommonUtils.SettingNames.FLASH_MODE, selectedIndex);
		reportSettings();
	}
	
	
	private static void setFlashPort(int selectedIndex) {
		CommonUtils.setIntSetting(CommonUtils.SettingNames.FLASH_PORT, selectedIndex);
		reportSettings();
	}
	
	/**
	 * The choices Light, Blue and Green map to 0, 1 and 2. Picking the current theme does nothing.
	 * Otherwise the index is stored, and the activity finishes and starts again so the new
	 * instance is built with that theme.
	 */
	private void applyTheme(int selectedIndex) {
		if(selectedIndex!=getCurrentTheme()){
		CommonUtils.setIntSetting(CommonUtils.SettingNames.currentTheme, selectedIndex);
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));}
	}
	
	/**
	 * updateTextZoom applies the stored index; for example, index 3 is the "100%" choice.
	 */
	private void setFontSize(int selectedIndex) {
		CommonUtils.setIntSetting(CommonUtils.SettingNames.FONT_SIZE, selectedIndex);
		browserManager.updateTextZoom();
	}
	
	/**
	 * Warns only when the choice changes while a remote session is connected, and offers to end
	 * that session. The dialog does not block, so the new value is stored and reported whichever
	 * button is pressed later.
	 */
	private void setFlashLocal(final int selectedIndex) {
		if (selectedIndex != getFlashLocal())
		{
			if (browserManager.flashView.isConnected()) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Local Access").setMessage(
						R.string.local_access_warning)
				.setPositiveButton("Terminate Remote Browsing Session", new LocalAccessEndSessionListener(this));
				builder.setNegativeButton("Do it Later", new LocalAccessLaterListener(this));
				builder.show();
			}
		}
		CommonUtils.setIntSetting(CommonUtils.SettingNames.FLASH_LOCAL, selectedIndex);
		reportSettings();
	}

	private void setPopupSetting(int selectedIndex) 
	{
		CommonUtils.setIntSetting(CommonUtils.SettingNames.SETTINGS_POPUP, selectedIndex);
		reportSettings();
	}
	
	private void setPrivateBrowsing(int selectedIndex) 
	{
		CommonUtils.setIntSetting(CommonUtils.SettingNames.PRIVACY_PRIVATEBROWSING, selectedIndex);
		reportSettings();
	}
	
	/**
	 * Same flow as setFlashLocal. The engine index is stored whether or not the user ends the
	 * running session.
	 */
	private void setFlashEngine(final int selectedIndex) 
	{
		if (selectedIndex != getFlashEngine())
		{
			if (browserManager.flashView.isConnected()) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(
						CommonUtils.getOverriddenString(R.string.settings_engine)).setMessage(
						R.string.engine_warning)
				.setPositiveButton("Terminate Flash Session", new EngineEndSessionListener(this));
				builder.setNegativeButton("Do it Later", new EngineLaterListener(this));
				builder.show();
			}
		}
	
		CommonUtils.setIntSetting(CommonUtils.SettingNames.FLASH_ENGINE, selectedIndex);
		reportSettings();
	}
	
	public static int getFlashNavigation() {		
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.FLASH_NAVIGATION, 0);		
	}
	public static int getFlashMode() {		
		return CommonUtils.getIntSetting( CommonUtils.SettingNames.FLASH_MODE, 0);		
	}
	/**
	 * Default 2 is the "3" choice of the bandwidth row.
	 */
	public static int getFlashBandwidth() {		
		return CommonUtils.getIntSetting( CommonUtils.SettingNames.FLASH_BANDWIDTH, 2 );		
	}
	
	/**
	 * Default 2 is the "3" choice of the four port choices.
	 */
	public static int getFlashPort() {		
		return CommonUtils.getIntSetting( CommonUtils.SettingNames.FLASH_PORT, 2 );		
	}
	

	/**
	 * Default 3 is the "100%" choice.
	 */
	public static int getFontSize() {		
		return CommonUtils.getIntSetting( CommonUtils.SettingNames.FONT_SIZE, 3 );		
	}
	
	/**
	 * Default 1 is the "2" choice of the two engines.
	 */
	public static int getFlashEngine() {		
		return CommonUtils.getIntSetting( CommonUtils.SettingNames.FLASH_ENGINE, 1 );		
	}

	/**
	 * Default 1 is Off, the middle choice between IP and forward modes.
	 */
	public static int getFlashLocal() {		
		return CommonUtils.getIntSetting( CommonUtils.SettingNames.FLASH_LOCAL, 1 );		
	}
	
	/**
	 * Defaults to 1, the Off choice, which matches isClearDataOnExit returning false.
	 */
	private int getPrivateBrowsingSetting() {		
		return CommonUtils.getIntSetting( CommonUtils.SettingNames.PRIVACY_PRIVATEBROWSING, 1);		
	}
	
	public static long getCurrentSessions()
	{
		// Logs on every read too, using the setter's wording.
		long cursess = CommonUtils.getLongSetting(CommonUtils.SettingNames.cursess, 0); 
		CommonUtils.logDebug("Setting current sessions:"+cursess);
		return cursess;
	}
	
	/**
	 * The number of remote sessions the free trial allows, kept in the maxsess setting.
	 */
	public static long getFreeTrialLimit()
	{
		// With nothing stored, the limit is 1000000.
		return CommonUtils.getLongSetting(CommonUtils.SettingNames.maxsess, 1000000);
	}
	
	private int getCurrentTheme()
	{
		// Default 1 is "Blue", the theme MainActivity applies when none is stored.
		return CommonUtils.getIntSetting(CommonUtils.SettingNames.currentTheme,1);
	}
	
	public static void setAdLaunchCount (int adalc)
	{
		CommonUtils.setIntSetting(CommonUtils.SettingNames.adalc, adalc);		
	}
	
	public static void setDnum (int dnum)
	{
		CommonUtils.setIntSetting(CommonUtils.SettingNames.dnum, dnum);		
	}
	
	/**
	 * Only closes the open menus; the list itself is rebuilt only by buildSettingsList.
	 */
	public void refreshMenu() 
	{
		browserManager.hideMenus();
	}
    static public String keyBlob = "tW65SC5CrGVho3Ijjuf1MyR+ykLL+7L03rvkRUPEh";
    static public String secondaryKeyBlob = "i2CdwKdxXHM4Ov5pJKpHWsvPOgWsfcUWRyWO9lPQI5qyaQgLL1XkQ";
    
	/**
	 * Builds a fresh row list on each call. It starts with a buy row only for expired users, then
	 * the shortcuts, then Flash, Privacy and Browser sections under separator rows with id -1, and
	 * ends with email support. Each spinner is preset from its stored setting so the list opens on
	 * current values, and the adapter and click listener are set last.
	 */
	public void buildSettingsList() 
	{
		String onLabel = CommonUtils.getOverriddenString(R.string.on),
			   offLabel = CommonUtils.getOverriddenString(R.string.off);
		String [] onOff = new String[]{onLabel,offLabel};
			
		items = new ArrayList<ListItemObject>();

		// Because this row is conditional, later positions shift by one for expired users. Clicks
		// resolve ids through items, so handlers stay correct.
		if( CommonUtils.isExpired() ) 
			items.add(new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_flashbuy),
				ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.FLASH_BUY.ordinal()));

	
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.bookmarks),
				ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.BOOKMARKS_SHORTCUT.ordinal()));
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.history),
				ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.HISTORY_SHORTCUT.ordinal()));
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.get_desktop_version),
				ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.DESKTOP_SITE.ordinal()));
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.run_tutorial_again),
				ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.SETTINGS_RUN_TUTORIAL_AGAIN.ordinal()));		

		// Flash
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_flashadvanced),
				ListItemObject.WIDGET_TYPE.TYPE_SEPARATOR.ordinal(),-1));
	    
		ListItemObject bandwidthItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_bandwidth),
			    ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.FLASH_BANDWIDTH.ordinal());
		bandwidthItem.setChoices(new String[]{"1","2","3","4","5","6","7","8"});
		bandwidthItem.setSelectedIndex(getFlashBandwidth());
		items.add(bandwidthItem);
	    
	    ListItemObject modeItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_mode),
			    ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.FLASH_MODE.ordinal());
	    modeItem.setChoices(new String[]{"Video","Game","Web"});
	    modeItem.setSelectedIndex(getFlashMode());
	    items.add(modeItem);
	    
	    ListItemObject portItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_port),
			    ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.FLASH_PORT.ordinal());
	    portItem.setChoices(new String[]{"1","2","3","4"});
	    portItem.setSelectedIndex(getFlashPort());
	    items.add(portItem);
	    
	    ListItemObject engineItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_engine),
			    ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.FLASH_ENGINE.ordinal());
	    engineItem.setChoices(new String[]{"1","2"});
	    engineItem.setSelectedIndex(getFlashEngine());
	    items.add(engineItem);

	    ListItemObject localAccessItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_localaccess),
	    		   ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.FLASH_LOCAL.ordinal());
	    // The index order is IP, Off, forward, so a stored 1 means off.
	    localAccessItem.setChoices(new String[]{CommonUtils.getOverriddenString(R.string.local_access_mode_ip), 
	    				   CommonUtils.getOverriddenString(R.string.off),
	    				   CommonUtils.getOverriddenString(R.string.local_access_mode_fwd)});
	    localAccessItem.setSelectedIndex(getFlashLocal());
	    items.add(localAccessItem);

		// Privacy
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_privacy),
				ListItemObject.WIDGET_TYPE.TYPE_SEPARATOR.ordinal(),-1));
	    
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_clearcache),
		    	ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.PRIVACY_CLEAR_CACHE.ordinal()));	    
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_clearcookie),
		    	ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(), BrowserSettingsController.BrowserSettings.PRIVACY_CLEAR_COOKIES.ordinal()));
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_clearhistory),
		    	ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.PRIVACY_CLEAR_HISTORY.ordinal()));
		items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_clearall),
		    	ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.PRIVACY_CLEAR_ALL.ordinal()));
		
	    ListItemObject privateBrowsingItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_privatebrowsing),
	    		ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.PRIVACY_PRIVATEBROWSING.ordinal());
	    // Index 0 is On and 1 is Off, matching the checks in handleSettingClick.
	    privateBrowsingItem.setChoices(onOff);
	    privateBrowsingItem.setSelectedIndex( getPrivateBrowsingSetting() );
	    items.add(privateBrowsingItem);

	    // Browser
	    
	    items.add( new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_browser),
				ListItemObject.WIDGET_TYPE.TYPE_SEPARATOR.ordinal(),-1));
	    
	    ListItemObject autoFullscreenItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_autofullscreen),
	    		ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.SETTINGS_AUTOFULLSCREEN.ordinal());
	    autoFullscreenItem.setChoices( new String[]{CommonUtils.getOverriddenString(R.string.auto), 
	    				CommonUtils.getOverriddenString(R.string.manual)});
	    autoFullscreenItem.setSelectedIndex(getAutoFullscreenSetting());
	    items.add(autoFullscreenItem);
	    
	    ListItemObject popupItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_popup),
	    		ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.SETTINGS_POPUP.ordinal());
	    popupItem.setChoices( new String[]{CommonUtils.getOverriddenString(R.string.on), 
		    				CommonUtils.getOverriddenString(R.string.off)});
	    popupItem.setSelectedIndex( getPopupSetting() );
	    items.add(popupItem);

	    ListItemObject adBlockItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_adblock),
	    		ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.SETTINGS_ADBLOCK.ordinal());
	    adBlockItem.setChoices( new String[]{CommonUtils.getOverriddenString(R.string.on), 
    				    CommonUtils.getOverriddenString(R.string.off)});
	    adBlockItem.setSelectedIndex(getAdBlockSetting());
	    items.add(adBlockItem);
	    
	    ListItemObject userAgentItem = new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_useragent),
		    		ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(),BrowserSettingsController.BrowserSettings.SETTINGS_USERAGENT.ordinal());
	    // Names only; the stored index picks the matching userAgentStrings entry.
	    userAgentItem.setChoices(userAgentNames);
	    userAgentItem.setSelectedIndex(getUserAgentSetting());
	    items.add(userAgentItem);
	   
		items.add(new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_homepage),
			    	ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.DEFAULT_HOMEPAGE.ordinal()));
		
		items.add(new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_textsearch),
		    	ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.SETTINGS_SEARCHTEXT.ordinal()));
		
		ListItemObject themeItem = new ListItemObject("Theme", ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(), 
		    	BrowserSettingsController.BrowserSettings.THEME_COLOR.ordinal());
		// The order must match the stored currentTheme values, because the spinner index is the
		// theme number.
		themeItem.setChoices(new String[]{"Light", "Blue", "Green"});
		themeItem.setSelectedIndex(getCurrentTheme());
		items.add(themeItem);
		
		ListItemObject fontSizeItem = new ListItemObject("Font Size", ListItemObject.WIDGET_TYPE.TYPE_SPINNER.ordinal(), 
		    	BrowserSettingsController.BrowserSettings.FONT_SIZE.ordinal());
		// Index 3 is "100%", the default of getFontSize.
		fontSizeItem.setChoices(new String[]{"25%", "50%", "75%", "100%", "125%", "150%","200%"});
		fontSizeItem.setSelectedIndex(getFontSize());
		items.add(fontSizeItem);
		
	   // Help
	    
	    items.add(new ListItemObject(CommonUtils.getOverriddenString(R.string.settings_emailsupport), 
	    		ListItemObject.WIDGET_TYPE.TYPE_TEXT.ordinal(),BrowserSettingsController.BrowserSettings.SETTINGS_EMAILSUPPORT.ordinal()));

		// The controller is passed as the adapter's ListItemListener, so spinner changes arrive in
		// onItemSpinnerSelected.
		adapter = new ListItemAdapter(this, activity, items);
		
		listView.setAdapter(adapter);
	    listView.setOnItemClickListener(this);
	}

	/**
	 * Expired users always get the browser manager's default URL, even when a custom homepage is
	 * stored. Other users get the stored homepage, or that default when none is stored.
	 */
	public String getHomepage() 
	{
		return (CommonUtils.isExpired() ? browserManager.defaultUrl : CommonUtils.getStringSetting(
				CommonUtils.SettingNames.DEFAULT_HOMEPAGE, browserManager.defaultUrl));
	}
	
	public void showHomepageDialog() 
	{		
		// Expired users see the upsell instead of the editor. Otherwise the input is prefilled
		// with the current homepage, and the Default, OK and Cancel buttons each have their own
		// listener.
		if (CommonUtils.isExpired())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).
					setTitle(R.string.premium_required).setMessage(R.string.homepage_premium_upgrade)
					.setPositiveButton(R.string.upgrade, new HomepageUpgradeListener(this))
					.setNegativeButton(R.string.maybe_later, new HomepageDeclineListener(this));
			builder.show();
			return;
		}
		final EditText homepageInput = new EditText(activity);
	    homepageInput.setText(getHomepage());
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Set Homepage").setCancelable(true).setNeutralButton("Default", new HomepageDefaultListener(this))
		.setPositiveButton(R.string.okay, new HomepageOkListener(this, homepageInput))
		.setNegativeButton("Cancel", new HomepageCancelListener(this));	    
		
		final AlertDialog dialog = builder.create();
	    // The input is attached to the created dialog before show, so it is part of the dialog
	    // when it opens.
	    dialog.setView(homepageInput); 
	    dialog.show();
	}
	
	/**
	 * True while private browsing is on (stored 0, the "On" choice): tabs, history and cookies are
	 * then not kept from one start to the next.
	 */
	public boolean isClearDataOnExit()
	{
		return CommonUtils.getIntSetting( CommonUtils.SettingNames.PRIVACY_PRIVATEBROWSING, 1 ) == 0;
	}
}
