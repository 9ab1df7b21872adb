/*
 * Hosts the browser screen: onCreate applies the saved theme, inflates the layout and builds the
 * BrowserViewController that every later lifecycle callback forwards to. It then sets up in-app
 * billing for whichever store the build targets and, for a VIEW launch intent, opens a tab for the
 * intent data. Back presses, new intents and activity results are routed by priority through the
 * controller, the file chooser callback, the billing helper and the Facebook lifecycle helper.
 * onPause stores lastPauseTime so onNewIntent can tell an intent that arrives right after pausing
 * from a later one.
 */
package com.renrino.appviewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.renrino.appviewer.billing.IabHelper;
import com.renrino.appviewer.billing.ProductSku;
import com.renrino.appviewer.billing.PurchaseListener;
import com.renrino.appviewer.billing.PurchaseManager;
import com.renrino.appviewer.controller.BrowserViewController;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.appviewer.utils.CommonUtils.StoreTypes;
import com.renrino.config.AVConfigManager;
import com.renrino.remote.RemoteUtils;
import com.renrino.vpn.R;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.zemariamm.appirater.Appirater;
import com.zemariamm.appirater.AppiraterBase;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppiraterBase {
	public BrowserViewController controller;
	/**
	 * Set by code elsewhere and delivered exactly once in onActivityResult, then cleared, so a
	 * second result with the same request code is ignored.
	 */
	public ValueCallback<Uri> fileChooserCallback = null;
	public final int fileChooserRequestCode = 1; // whatever int greater than 0
	public UiLifecycleHelper uiLifecycleHelper;
	private boolean amazonDataRequested = false;
    /**
     * When set, onBackPressed only closes it and skips all other back handling.
     */
    public FullScreenWebView backPressHandler; // object that handles back button click with highest priority
	/**
	 * Set in onCreate and cleared in onDestroy only if it still refers to this activity.
	 */
	public static MainActivity instance = null;
    /**
     * Starts at 0, so before the first pause any intent counts as arriving long after a pause.
     */
    private long lastPauseTime;
   	
	private IabHelper iabHelper;
	public PurchaseManager amazonBillingObserver;

    private void setIabHelper(IabHelper helper){
		this.iabHelper = helper;
	}
	
	private void applyTheme(){
		// currentTheme holds the selected theme number
		int colorId = CommonUtils.getIntSetting(SettingNames.currentTheme, 1);
		// The default of 1 gives blue, and any value other than 1 or 2 gives white; this runs
		// before setContentView so the inflated views use the chosen theme.
		switch(colorId){
		case 1: setTheme(R.style.Theme_AV_AppTheme_Blue); break;
		case 2: setTheme(R.style.Theme_AV_AppTheme_Green); break;
		default: setTheme(R.style.Theme_AV_AppTheme_White); break;
		}
	}
	
	public IabHelper getIabHelper(){
		return iabHelper;
	}
	
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
		 	CommonUtils.logDebug("onActivityResult("+requestCode+","+resultCode+","+data);
		 	
		 	// Checked in order: the file chooser first, then the billing helper, and only results
		 	// neither claims reach the superclass and the Facebook helper.
		 	if(requestCode == fileChooserRequestCode){ 
		 		if(fileChooserCallback != null){
		 			// pass back data	
		 			Uri result = ((resultCode==RESULT_OK) && (data != null)) ? data.getData(): null;
		 			fileChooserCallback.onReceiveValue(result);
		 			// reset the callback
		 			fileChooserCallback = null;
		 		}
		 	} else if (getIabHelper() != null && getIabHelper().handleActivityResult(requestCode, resultCode, data)){
	    		// in-app-billing handled
	    		CommonUtils.logDebug("onActivityResult handled by IABUtil.");
	    	} else { 
	    		super.onActivityResult(requestCode, resultCode, data);
		    	
	    		//pass on the activity result to the helper for handling
				uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
						CommonUtils.logDebug(String.format("FacebookError: %s", error.toString()));
					}

					@Override
					public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
						CommonUtils.logDebug("FacebookSuccess!");
					}
				});
	    	}
	    }
	 @Override
	 public void onBackPressed() {
		CommonUtils.logDebug("onBackPressed Called - main activity");
		
        if(backPressHandler != null) {
            backPressHandler.close();
            return;
        }

		// Remaining cases are checked in priority order: tutorial overlay, custom view, open
		// menus, and only then the active tab.
		if (controller.highlighterLayout.getVisibility() == View.VISIBLE) {
            // tutorial is showing: ignore back press
		} else if (controller.customView != null) {
            controller.webChromeClient.onHideCustomView();
        } else if (controller.settingsContainer.getVisibility() == View.VISIBLE
                || controller.urlHistoryList.getVisibility() == View.VISIBLE) {
            controller.hideMenus();
        } else {
            BrowserObject activeObject = controller.browserObjects.getActiveObject();

            
            // With no tab at all, the press goes straight to the superclass handling.
            if (activeObject == null) {
            	super.onBackPressed();
                return;
            }
            // A pending flash keyboard is hidden first and consumes this press.
            if (controller.flashKeyboardPending && controller.flashView.isConnected()) {
                controller.flashView.hideFlashKeyboard();
                controller.flashKeyboardPending = false;
            } else {
                // Only when goBack reports false does the press close a tab or leave.
                if (!activeObject.goBack()) {
                    if (activeObject.isPopup()) {
                        // popup tab cannot go back any further: close it and
                        // focus the tab that created it
                        UUID creatorUUID = activeObject.creatorUniqueId;
                        //close the popup tab
                        int oldidx = controller.browserObjects.getActiveObjectIndex();
                        //find creator index
                        int idx = controller.browserObjects.findObjectByUniqueId(creatorUUID);
                        // selectTab runs before closeTab, so the tab to focus is chosen while
                        // oldidx still points at the popup.
                        if (idx != -1) {
                            //found creator browser object, focus it
                            controller.selectTab(idx);
                        } else {
                            //could not find creator, focus last tab
                            controller.selectTab(controller.browserObjects.size() - 1);
                        }
                        //remove current popup tab
                        controller.closeTab(oldidx);
                    } else {
                    	// An intent-created tab is closed first, but the superclass handling still
                    	// runs for every non-popup tab that cannot go back.
                    	if(activeObject.isIntentCreated()){
                            // tab was created by an intent: switch to the last tab and close this one
                            int oldidx = controller.browserObjects.getActiveObjectIndex();
                            controller.selectTab(controller.browserObjects.size() - 1);
                            //remove current tab
                            controller.closeTab(oldidx);
                    	}
                    	super.onBackPressed();// will exit
                    }
                }
            }
        }
	 }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    CommonUtils.logDebug("config changed: relayout");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RemoteUtils.log("Creating...");

		// controller is built only when absent; every later callback dereferences it without a
		// check and so relies on this block.
		if(controller == null){
			//apply theme
			applyTheme();
			setContentView(R.layout.activity_main);
	        // Keeps the soft keyboard hidden at start and resizes the window when the keyboard
	        // opens.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			controller = new BrowserViewController(this);
			controller.initViews();

            instance = this;
		}

		// The listener is registered here, before onStart and onResume send the PurchasingService
		// requests whose responses it receives.
		if(CommonUtils.getStoreType()==StoreTypes.AMAZON){
			// Create the PurchasingListener and register it with the service
			amazonBillingObserver = new PurchaseManager(this);
			PurchasingListener purchasingListener = new PurchaseListener(amazonBillingObserver);
			CommonUtils.logDebug("onCreate: registering PurchasingListener");
			PurchasingService.registerListener(this.getApplicationContext(), purchasingListener);

			if(PurchasingService.IS_SANDBOX_MODE){
				CommonUtils.logDebug("AMZN in sandbox mode");   		
			}
		}
		
		// For any store other than this one, iabHelper stays null and onActivityResult skips it.
		if(CommonUtils.getStoreType()==StoreTypes.GOOGLEPLAY){
			CommonUtils.logDebug("Creating IAB helper.");

			// create iab helper
			setIabHelper(new IabHelper(this));
		}

		CommonUtils.fetchAdId();
		
		final Intent intent = getIntent();
		
		controller.startDelayedTask(false);
		
		//if the app is launched from an intent, start a new tab and load the intent URL
		if(intent.getAction() != null && (intent.getAction() == android.content.Intent.ACTION_VIEW||
				intent.getAction().equals(android.content.Intent.ACTION_VIEW)))
		{
			try{
				View.OnLayoutChangeListener layoutListener = 
						new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right,
											   int bottom, int oldLeft, int oldTop,
											   int oldRight, int oldBottom) {
						// Removed first so the tab is added once even though layout changes keep
						// firing.
						controller.mainLayout.removeOnLayoutChangeListener(this);
						
						//starting a new tab with no url
						controller.addBrowserObject(null, false, true, null, false);
						
						//now load intent data in the created tab
						controller.loadUrlInput(intent.getDataString());
					}
				};
				
				controller.mainLayout.addOnLayoutChangeListener(layoutListener);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		AVConfigManager.initialize(this);

		// Create the Facebook UiLifecycleHelper
		uiLifecycleHelper = new UiLifecycleHelper(this, null);
		// Created last in onCreate, yet onPause, onResume, onSaveInstanceState and onDestroy all
		// call it without a null check.
		uiLifecycleHelper.onCreate(savedInstanceState);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		controller.onDestroy();

		//dispose of the iab helper
		if(getIabHelper() != null){
			getIabHelper().dispose();
			setIabHelper(null);
		}
		
		uiLifecycleHelper.onDestroy();
		// Only this instance clears the static reference, so a newer activity that already set
		// itself is not erased.
		if (instance == this) {
			instance = null;
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Intents without data are dropped, whatever their action.
		if(intent==null || intent.getDataString()==null){
			return;
		}//else
		
		CommonUtils.logDebug("Action :" +intent.getAction()+" Intent.ACTION_VIEWandroid.intent.action.VIEW  Data" +intent.getDataString());
		if(intent.getAction() != null && (intent.getAction() == android.content.Intent.ACTION_VIEW||
				intent.getAction().equals(android.content.Intent.ACTION_VIEW)))
		{
			// The store's details prefix is stripped, leaving the package id, which is appended to
			// a market-scheme details URI and opened in another app instead of a tab.
			if (intent.getDataString().startsWith("https://play.google.com"))
			{
				try {
					String uriLink = intent.getDataString().replace("http://play.google.com/store/apps/details?id=", "");
					uriLink = uriLink.replace("https://play.google.com/store/apps/details?id=", "");
					Uri myUri = Uri.parse("market://details?id=" + uriLink);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, myUri);
					// If no app can open it, the exception is swallowed and nothing opens.
					startActivity(marketIntent);
				}catch (ActivityNotFoundException e){
					// Play Store not found on device, silently ignore the error
				}
			} else {
				// An intent 1500 ms after the last pause is under the 2000 ms window, so the
				// active tab is passed as the caller of the new tab; at 2500 ms, null is passed.
				if(System.currentTimeMillis() - lastPauseTime < 2000){
					controller.addBrowserObject(controller.browserObjects.getActiveObject(), false, true, null, false);
				}else{
					// otherwise open the intent in a new tab
					controller.addBrowserObject(null, false, true, null, false);
				}
				controller.loadUrlInput(intent.getDataString());
			}
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Read by onNewIntent to measure how soon an intent follows this pause.
		lastPauseTime = System.currentTimeMillis();
		RemoteUtils.log("Pausing...");
		controller.exitFullscreen(true);

	    // The flash view is paused here and resumed in onResume only while it is connected.
	    if (controller.flashView.isConnected()) {
	    	controller.flashView.pause();
		}
		controller.startDelayedTask(true);
		controller.onPause();
		uiLifecycleHelper.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CommonUtils.logDebug("MainActivity Resuming...");
		controller.onResume();
	    if (controller.flashView.isConnected()) {
	    	controller.flashView.resume();
		}
		// getPurchaseUpdates gets true only on this instance's first resume, after which
		// amazonDataRequested stays true and only changes are requested.
		if(CommonUtils.getStoreType()==StoreTypes.AMAZON){
			//always get user data
			PurchasingService.getUserData();
			// - if purchases have not been synced yet get all purchases now
			// - just sync the changes
			PurchasingService.getPurchaseUpdates(!amazonDataRequested);
			amazonDataRequested = true;
		}
		
		// isFullscreen is cleared before resuming the flash session. Otherwise the config is fetched again.
		if (controller.isFullscreen) {
			CommonUtils.logDebug("Starting Flash session from resume ...");
	    	controller.isFullscreen = false;
			controller.resumeFlashSession();
		} else {
			// Otherwise the config is fetched again on every resume.
			controller.fetchConfig();
		}
		
		uiLifecycleHelper.onResume();
	    
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiLifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
    public void onStart() {
		super.onStart();
		RemoteUtils.log("Starting...");
		// The installed flag is written only the first time start runs without it.
		if(!CommonUtils.getBooleanSetting(SettingNames.installed, false)){
	    	CommonUtils.setBooleanSetting(SettingNames.installed,true);
		}
		controller.onStart();
	    
		if(CommonUtils.getStoreType()==StoreTypes.AMAZON){
			//Get data for SKUs
			CommonUtils.logDebug("onStart: call getProductData for skus: " + ProductSku.values());
			Set<String> skus = new HashSet<String>();

			//Fill in the SKUs that should be fetched
			for(ProductSku sku: ProductSku.values()){
				skus.add(sku.getSku());
			}

			PurchasingService.getProductData(skus);
		}
		
		// Call Appirater to bring up the rate my app prompt (based on time)
		Appirater.appLaunched(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();

	}
	
	
	@Override
	public void onTrimMemory(int level) {
		CommonUtils.logDebug("OnTrimMemory called - "+level);
		
		// Every tab except the active one loses its WebView, which is destroyed and set to null,
		// whatever the trim level.
		for(BrowserObject obj: controller.browserObjects){
			if(obj.getBrowser() != null ){
				if(controller.browserObjects.getActiveObject()!=obj){
					if (obj.getBrowser() != null) {
						obj.getBrowser().destroy();
						obj.setBrowser(null);
					}
				}
			}
		}
		
		//free memory
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			if(controller.browserObjects.getActiveObject() != null){
				WebView activeView = controller.browserObjects.getActiveObject().getBrowser();
				if(activeView != null){
					activeView.freeMemory();
				}
			}
		}
		
		super.onTrimMemory(level);
	}
}
