/*
 * Static helpers shared across the app: density scaling, version lookup, store-listing intents,
 * device and user identifiers, email, analytics hits, and typed access to one SharedPreferences
 * file, appsv_setting, keyed by SettingNames constants. Most methods reach state through two
 * statics: MainApp.instance for resources and preferences, and the activity field, which
 * setActivity must fill before the id helpers or the ad-id callback run. Identifiers chain:
 * buildServerUrl reads getGuid, which falls back to getAvid, which generates and stores a device
 * id on first use. Analytics methods round the session count into a bucket label and attach it to
 * every event and timing hit.
 */
package com.renrino.appviewer.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.webkit.URLUtil;

import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.controller.BrowserSettingsController;
import com.renrino.appviewer.controller.MainApp;
import com.renrino.appviewer.controller.MainApp.TrackerName;
import com.renrino.vpn.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

//this class contains common methods used in app
public class CommonUtils {

	/**
	 * Static reference to the current MainActivity, filled by setActivity. It supplies the context
	 * for getUniqueId, getFallbackId and generateDeviceId, and the controller that fetchAdId
	 * notifies, so it must be set before those run.
	 */
	public static MainActivity activity;
	// the following defines the app store type, change this to build different
	// app store version
		
	private static final StoreTypes storeType= StoreTypes.GOOGLEPLAY;

	/**
	 * Prefix of the profile URL that buildServerUrl assembles.
	 */
	public static String baseUrl = "https://www.vendor.example";
	public static String configUrl = "https://config-cdn.example/config.js";
	public static String amazonUrl = "https://purchases.example";

	// generic scale function for view size based on screen density
	public static int scaleRound(int value, float density){
		// Adding 0.5 before the int cast rounds positive results to the nearest whole pixel: 5 at
		// density 1.5 gives 7.5 + 0.5 = 8.0, so 8.
		return (int) (value * density + 0.5f) ;
	}
    
	// generic scale function for view size based on screen density
	public static int scaleDown(int value, float density){
		// The cast truncates with no rounding: 15 at density 2.0 gives 7.5, so 7.
		return (int) (value / density ) ;
	}

	//get the app version
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup throws, because the catch swallows every exception.
		int v = 0;
		try {
			v = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception nnfe) {

		}
		return v;
	}

	// method to enable resource based string override, default to the value in R file
	public static String getOverriddenString(int id){
		// Override keys are this prefix plus the full name that getResourceName returns, stored in
		// the same appsv_setting file as the typed settings.
		final String keyPrefix = "AVRS_"; // app viewer resource string
		Resources res = MainApp.instance.getResources();
		String name = res.getResourceName(id);

		String val=null;
		SharedPreferences prefs= MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE);

		// load override value from shared prefs
		if (prefs.contains(keyPrefix + name)) {
			// A present key wins even when its value is empty, so an empty override hides the
			// resource text.
			val = prefs.getString(keyPrefix + name, "");
		} else
		{
			val = res.getString(id);
		}

		// Every result, from an override or from the resource, has each "Photon" replaced with
		// "VPN". A null value is returned unchanged.
		return (val!=null) ? val.replace("Photon", "VPN"):val;
	}

	//get the app description
	public static String  getAppDescription(Activity a) {
		// Kept if the lookup fails, so the result is app_name + " Android vunknown"; with
		// versionName 2.1 it is app_name + " Android v2.1".
		String version = "unknown";
		String appName = a.getResources().getString(R.string.app_name);
		try {
			version = a.getPackageManager().getPackageInfo(
					a.getPackageName(), 0).versionName;
		} catch (Exception nnfe) {

		}

		String description = appName + " Android v" + version;
		CommonUtils.logDebug(description);
		return description;
	}

	//store the guid
	public static void setGuid(Activity a, String guid) {
		// Stored under appsvguid, which getGuid then returns instead of the avid.
		setStringSetting(SettingNames.appsvguid, guid);
	}

	//get the profile url
    public static String buildServerUrl(Activity a, String host) {
    	// On first use, getAvid generates and stores an id through activity, so setActivity must
    	// have run.
    	String uniqueId = getAvid();
    	int appver=0;
		int premium = 0;
    	int premiumLevel=0;
    	// The device model is URI-encoded because model names can contain spaces.
    	String devtype = Uri.encode(Build.MODEL);
		String refstr = getStringSetting(SettingNames.refstr, "0");
		String appid = getAppId();
		
		// premium, k and k2 are always 0 here. The Math.random value in rnd makes every generated
		// URL different.
		String fullurl = baseUrl + "/AppsProfile?gid=" + getGuid() + "&appid=" + appid + "&mode=android&premium=" +premium+ "&id="+uniqueId+"&k="+premiumLevel+"&k2="+appver+"&dt="+devtype+"&rnd="+Math.random()+"&host="+host+"&ref="+Uri.encode(refstr);
    	
    	// aid is appended only after fetchAdId has stored a non-empty advertising id.
    	if (!CommonUtils.getStringSetting(SettingNames.adid, "").equals(""))
    		fullurl = fullurl + "&aid="+CommonUtils.getStringSetting(SettingNames.adid, "");
    	
		CommonUtils.logDebug("Server URL - "+fullurl);
		
    	return fullurl;
    }

	
	
	//open app store to view our listing
	public static void openStoreListing(Context ctx)
	{

		String appPackageName=null;
		// Any failure while reading package info returns without opening a store. This includes
		// the label lookup in the debug line, which throws if labelRes has no string.
		try {
			PackageInfo info = ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			appPackageName = info.packageName;
			CommonUtils.logDebug("Package Name:"+info.packageName+" App Name:"+ctx.getResources().getString(info.applicationInfo.labelRes));
		} catch (Exception nnfe) {
			return;
		}


		// google play builds open the play store, others the amazon appstore
		if ( getStoreType()==StoreTypes.GOOGLEPLAY)
		{
			// GOOGLEPLAY builds open the package's details page through the market scheme. Every
			// other store type uses the amzn scheme.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
							+ appPackageName));
			// NEW_TASK is required because ctx may be a non-Activity Context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p="+appPackageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}
	
	
	public static StoreTypes getStoreType()
	{
		// Fixed by the storeType constant, so switching store behaviour takes a rebuild.
		return storeType;
	}


	//get the ad id

	public static void fetchAdId(){
		// fetch the advertising id in the background if it is not stored yet
		if (CommonUtils.getStringSetting(SettingNames.adid, null)==null){
			// getAdvertisingIdInfo blocks and may not be called on the main thread, so the lookup
			// runs on a new thread. Only the background thread reads the id.
			new Thread(new Runnable() {
				@Override
				public void run() {

					try{
						AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainApp.instance.getApplicationContext());
						String advertId = idInfo.getId();

						if (advertId != null) {
							// Stored before the callback is posted, so onAdIdReady and later
							// buildServerUrl calls can already read it.
							CommonUtils.setStringSetting(SettingNames.adid, advertId);
							// switch back to UI thread
							new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									// Posted to the main looper so the controller is called on the
									// UI thread. It dereferences the static activity when the post
									// runs.
									activity.controller.onAdIdReady();

								}
							});
						}
					}catch (Exception e)
					{
						// A failure is passed only to logDebug, which does nothing. No id is
						// stored, so the next fetchAdId call tries again.
						CommonUtils.logDebug(e.getMessage());
					}

				}
			}).start();

		}
	}

	//get app id to identify this app
	public static String getAppId(){
		// Constant app id sent as appid in the profile URL.
		return "photon_android5";
	}


	//get the stored avid, generating it on first use
	public static String getAvid(){

		// Once generated, the avid is kept in appsv_setting and returned unchanged on every later
		// call.
		String avid = getStringSetting(SettingNames.avid, null);

		if (avid == null) {
			avid = generateDeviceId();

			setStringSetting(SettingNames.avid, avid);
		}

		return avid;
	}

	//get the guid, defaulting to the avid
	public static String getGuid(){

		// Returns the avid until setGuid stores a guid. The default argument is evaluated first,
		// so getAvid runs, and can generate an avid, even when a guid is already stored.
		return  getStringSetting(SettingNames.appsvguid ,CommonUtils.getAvid());
	}
	
	

	//get the stored unique id, creating a random one on first use
	public static  synchronized String getUniqueId() {
		// synchronized so that two threads cannot each create and store a different id. It uses
		// its own preferences file, separate from appsv_setting, and needs activity to be set.
		SharedPreferences pref = activity.getSharedPreferences("photonuniqueid", Context.MODE_PRIVATE);
		String uniqueId =  pref.getString("photonuniqueid", null);

		if (uniqueId == null) {
			// no stored id yet, create a random one
			uniqueId = "U" + UUID.randomUUID().toString();
			SharedPreferences.Editor edit=pref.edit();
			edit.putString("photonuniqueid", uniqueId);
			// commit writes synchronously, so the new id is persisted before the method returns.
			edit.commit();
		}

		return uniqueId;
	}

	//get a fallback id based on the android id
	private static String getFallbackId()
	{
		String androidId=null;
		// Without an activity no Android id can be read, and the code goes straight to
		// getUniqueId.
		if (activity!=null){
			androidId =
					Settings.Secure.getString(activity.getContentResolver(),
							Settings.Secure.ANDROID_ID);
	
			// Prefixed, so the Android id abc123 becomes A00000000abc123.
			if (androidId!=null) androidId = "A00000000" + androidId;
		}

		//use the unique id as last resort
		if ((androidId == null) || (androidId.equals("9774d56d682e549c"))) {
			// getUniqueId is the last resort when no Android id could be read.
			androidId = getUniqueId();
		}
		return androidId;
	}



	//generate a device id
	private static String generateDeviceId() {
		String deviceId;
		try {
			final TelephonyManager tm = (TelephonyManager) activity.getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Without a telephony service, the fallback id is used directly.
			if (tm == null) {
				deviceId = getFallbackId();
				return deviceId;
			}
			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null result into the text "null", so the hashCode
			// calls below cannot throw.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();

			androidId = "" + android.provider.Settings.Secure.getString(activity.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);

			// Builds a deterministic UUID: the high 64 bits come from the Android id's hash, and
			// the low bits mix the device id hash shifted into the upper half with the SIM serial
			// hash. The same inputs always give the same id.
			UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			deviceId = deviceUuid.toString();
			if (deviceId == null) {
				deviceId = getFallbackId();
			} else CommonUtils.logDebug("Device ID:" + deviceId);

		}catch (Exception e)
		{
			// Any exception, such as a SecurityException from getDeviceId when phone-state
			// permission is missing, falls back to getFallbackId.
			deviceId = getFallbackId();
		}
		return deviceId;
	}

	//send an email
	public static void sendEmail(Context context, String[] to, String chooserTitle, String subject, String text){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		// Recipients are optional; without them, the user enters the address in the mail app.
		if (to!=null)
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The text is parsed as HTML, so its markup arrives as styled text, matching the text/html
		// type.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

		// The chooser lets the user pick the mail app each time, under chooserTitle.
		context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
	}
	
	//set float setting value
	public static void setFloatSetting(SettingNames name, float value){
		// Every typed setter writes appsv_setting, keyed by the enum constant's name. commit
		// blocks until the write is done, so the value is persisted before the method returns.
		SharedPreferences settings = MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(name.toString(), value);
		editor.commit(); // Very important
	}
	
	//set int setting value

	public static void setIntSetting(SettingNames name, int value){
		SharedPreferences settings = MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name.toString(), value);
		editor.commit(); // Very important
	}
	
	//set long setting value
	public static void setLongSetting(SettingNames name, long value){
		SharedPreferences settings = MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(name.toString(), value);
		editor.commit(); // Very important
	}

	public static void setStringSetting(SettingNames name, String value){

		// A null value only does work when the key already exists, and then it removes that key. A
		// null for an absent key writes nothing at all.
		if (value!=null || MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE).contains(name.toString()))
		{
			SharedPreferences settings = MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			// support deleting the setting from string nil value
			if (value!=null)
			{
				editor.putString(name.toString(), value);
			}else
			{
				editor.remove(name.toString());
			}
			editor.commit(); // Very important
		}
	}

	//set boolean setting value
	public static void setBooleanSetting(SettingNames name, boolean value){
		SharedPreferences settings = MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(name.toString(), value);
		editor.commit(); // Very important

	}
	
	//set the current activity
	public static void setActivity(MainActivity currentActivity)
	{
		// Keeps a static reference to the activity. Every activity-based helper reads this field.
		activity = currentActivity;
	}

	//check if setting string is set
	public static boolean hasSetting(SettingNames key){
		// True for a key of any stored type, not only strings.
		return MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE).contains(key.toString());
	}

	//debug logging, does nothing in this build
	public static void logDebug(String message)
	{
	}
	
	//track event
	public static void trackEvent(EventCategory category, EventAction action, String label){

		// HitDimension.None tells trackEventWithDimension to attach only the session bucket.
		trackEventWithDimension(category, action, label, HitDimension.None, null);

	}
	
	//track Google Analytics search
	public static void trackSearch(String keyword, boolean isFlash){
		
			String address = null;
			
			// A full http or https keyword is reported as its host only.
			if (URLUtil.isHttpsUrl(keyword) || URLUtil.isHttpUrl(keyword))
		    {
		        try {
		            address = Uri.parse(keyword).getHost();
		        }
		        catch( Exception ex ) {
		        }
		    }
			
			// Plain keywords, or URLs whose host could not be read, become space-separated words:
			// "a.b,c=d" becomes "a b c d".
			if (address==null)
			{
				address = keyword.replace("http://", "").replace("https://", "").replace(":", " ").replace(";", " ").replace("+", " ").replace("&", " ").replace("=", " ");
				// This is a single pass, so a run of three spaces shrinks to two rather than one.
				address = address.replace("  ", " ");
				address = address.replace(',', ' ');
				address = address.replace('.', ' ');
			}
				
	
		trackEventWithDimension(EventCategory.UI, EventAction.Search, isFlash?"SearchKeywordFlash":"SearchKeywordNative", HitDimension.Search, address);
	}
	
	/**
	 * Host of the last navigation event sent. It is shared across calls, so consecutive loads of
	 * one host produce a single event.
	 */
	private static String lastNavigatedHost = null;
	
	//track Google Analytics navigation
	public static void trackNavigation(String url, boolean isFlash, boolean isTyped){
		
		String address = null; 
		try
		{
			
			if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
				address = Uri.parse(url).getHost();
			}
		}
		catch(Exception e) {
			
		}
        
		// Sends only when the host changes: visiting hosts a, a, b, a sends three events. URLs
		// that are not http or https are never reported.
		if (address !=null && !address.equals(lastNavigatedHost))
		{
			// The label depends on both flags: typed and flash gives typeUrlFlash, typed only
			// gives typeUrlNative, flash only gives navigateUrlFlash, and neither gives
			// navigateUrlNative.
			trackEventWithDimension(EventCategory.UI, EventAction.navigateUrl, isTyped?isFlash? "typeUrlFlash": "typeUrlNative":isFlash?"navigateUrlFlash":"navigateUrlNative", HitDimension.URL, address);
			lastNavigatedHost = address;
		}
		
	}
	
	//check if this user has expired
	public static boolean isExpired()
	{
		String expiration = getStringSetting(SettingNames.expiration, null);
		
		// A missing or empty expiration counts as expired.
		if (expiration == null || expiration.isEmpty()) return true;
		
		
		Date date = new Date(0);
    	try{
    		//try to get if from string
    		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); 
    		date = format.parse(expiration);
    		
    	}catch(ParseException e)
    	{
    		// An unparseable value falls back to the epoch, which always lies in the past, so bad
    		// values also count as expired.
    		date = new Date(0);
    	}
    	
    	// The parsed date is local midnight at the start of that day, so a user counts as expired
    	// from the first moment of the expiration day.
    	return date.before(new Date());
	}
	
	//track a Google analytics event
	public static void trackEventWithDimension(EventCategory category, EventAction action, String label, HitDimension dim, 
			String value){

		// The whole body is wrapped in a try, so any analytics failure, including a null tracker,
		// is swallowed and never reaches the caller.
		try
		{
			
		Tracker tracker = MainApp.instance.getTracker(TrackerName.APP_TRACKER);

		long sessionCount = BrowserSettingsController.getCurrentSessions();
		// Rounds down to tens below 100 and to hundreds below 1000, and caps at 1000. The label
		// below then reads 7 as "7", 37 as "30+", 250 as "200+", and 1500 as "1000+".
		if (sessionCount>=1000){
			sessionCount = 1000;
		}
		else if(sessionCount>=100){
			sessionCount = sessionCount /100 ;
			sessionCount *= 100; 

		}
		else if (sessionCount>=10)
		{
			sessionCount = sessionCount /10 ;
			sessionCount *= 10;
		}

		String sessionStr = (sessionCount<1000)? String.valueOf(sessionCount): "1000+";
		if (sessionCount>=100 && sessionCount<1000){
			sessionStr = sessionCount /100 + "00+";
		}

		else if (sessionCount>=10 && sessionCount<100)
		{
			sessionStr = sessionCount /10 + "0+";

		}			
		
		HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder()
	      .setCategory(category.getValue())
	      .setAction(action.getValue())
	      .setLabel(label)
	      .setValue(1L);
		
		
		 // Every event carries the session bucket at the SessionCountOnEvent index.
		 eb.setCustomDimension(HitDimension.SessionCountOnEvent.getValue(), sessionStr);
		
		// Only a dimension other than None adds the caller's value, which may be null when dim is
		// None.
		if (dim != HitDimension.None)
			eb.setCustomDimension(dim.getValue(), value);

		tracker.send(eb.build());			
		
		}catch(Exception e)
		{
			
		}
	}
	
	//get a float setting value
	public static float getFloatSetting(SettingNames name, float defaultVal){
		return MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE).getFloat(name.toString(), defaultVal);
	}
	
	//get int setting value
	public static int getIntSetting(SettingNames name, int defaultVal){
		return MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE).getInt(name.toString(), defaultVal);
	}

	
	//set user dimension for analytics
	public static void trackUserDimension(UserDimension dim, String value)
	{
		// No try here, unlike trackEventWithDimension, so tracker failures reach the caller.
		Tracker tracker = MainApp.instance.getTracker(TrackerName.APP_TRACKER);


		// Sent as a screen-view hit that carries only this custom dimension.
		HitBuilders.ScreenViewBuilder eb = new HitBuilders.ScreenViewBuilder();
		eb.setCustomDimension(dim.getValue(),  value);

		
		
		tracker.send(eb.build());
	}
	
	//get the user group, assigning a random one on first use
	@SuppressLint("TrulyRandom")
	public static int getUserGroup()
	{
		// -1 means no group has been assigned, since assigned values are never negative.
		int result = getIntSetting(SettingNames.userGroup, -1);
		if (result<0)
		{
			SecureRandom random = new SecureRandom();
			
			// nextInt(256) gives 0 to 255 inclusive. The value is stored right away, so the group
			// stays fixed across launches.
			result = random.nextInt(256);
			setIntSetting(SettingNames.userGroup, result);
			// Reported as a user dimension only when the group is first assigned.
			trackUserDimension(UserDimension.UserGroup, String.valueOf(result));
		}
		return result;
	}
	

	//getting long getting value
	public static long getLongSetting(SettingNames name, long defaultVal){
		return MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE).getLong(name.toString(), defaultVal);
	}
	

	//getting string setting value
	public static String getStringSetting(SettingNames name, String defaultVal){
		return MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE).getString(name.toString(), defaultVal);
	}
	
	//getting boolean setting value
	public static boolean getBooleanSetting(SettingNames name, boolean defaultVal){
		return MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE).getBoolean(name.toString(), defaultVal);
	}
	
	//log timing for analytics
	public static void trackTiming(String title, String desc,  String dev, long timeDelta)
	{
		
		
		// Uses the same session bucketing as trackEventWithDimension but without a try, so
		// failures reach the caller.
		Tracker tracker = MainApp.instance.getTracker(TrackerName.APP_TRACKER);
		long sessionCount = BrowserSettingsController.getCurrentSessions();
		if (sessionCount>=1000){
			sessionCount = 1000;
		}
		else if(sessionCount>=100){
			sessionCount = sessionCount /100 ;
			sessionCount *= 100; 

		}
		else if (sessionCount>=10)
		{
			sessionCount = sessionCount /10 ;
			sessionCount *= 10;
		}

		String sessionStr = (sessionCount<1000)? String.valueOf(sessionCount): "1000+";
		if (sessionCount>=100 && sessionCount<1000){
			sessionStr = sessionCount /100 + "00+";
		}

		else if (sessionCount>=10 && sessionCount<100)
		{
			sessionStr = sessionCount /10 + "0+";

		}			
		HitBuilders.TimingBuilder builder;
		// title becomes the category, timeDelta the value, desc the variable, and dev the label.
		builder = new HitBuilders.TimingBuilder()
		      .setCategory(title)
		      .setValue(timeDelta)
		      .setVariable(desc)
		      .setLabel(dev)
		      .setCustomDimension(HitDimension.SessionCountOnEvent.getValue(), sessionStr);
		
		tracker.send(builder.build());
		
	}
	
	//converting desktop Url
	public static String toDesktopUrl(String url)
	{
		if (url==null) return null;
		
		if (url.startsWith("http://m."))
		{
			return "http://" + url.substring(9);
		}
		
		if (url.startsWith("https://m."))
		{
			return "https://" + url.substring(10);
		}
		
		if (url.startsWith("http://mobile."))
		{
			return "http://" + url.substring(14);
		}
		
		if (url.startsWith("https://mobile."))
		{
			return "https://" + url.substring(15);
		}
		
		// Null means that no mobile prefix matched or the input was null; the unchanged URL is
		// never returned. Matching is case-sensitive.
		return null;
		
	}
	
	// change the value for the resource name
	public static void setResourceOverride(String key, String newval)
	{
		// check resource string exist
		Resources res = MainApp.instance.getResources();
		int rsid = res.getIdentifier(key, "string", null);
		// A key that resolves to no string resource gives id 0 and leaves preferences untouched.
		if (rsid!=0){
			SharedPreferences settings = MainApp.instance.getSharedPreferences("appsv_setting", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			// support deleting the setting from string nil value
			if (newval!=null && !newval.isEmpty())
			{
				editor.putString("AVRS_"+key, newval);
			}else
			{
				editor.remove("AVRS_"+key);
			}
			editor.commit(); // very important
		}

	}

	public enum EventAction {

		/**
		 * Each constant's string is the action text sent to analytics. navigateUrl sends
		 * "NavigateUrl", which differs from the constant name.
		 */
		Buy("Buy"), DeclineBuy("DeclineBuy"), BuyClick("BuyClick"), SetHomepage(
				"SetHomepage"), Click("Click"), Search("Search"), FlashConnectFail(
				"FlashConnectFail"), GetServerProfileFail("GetServerProfileFail"), Rate(
				"Rate"), navigateUrl("NavigateUrl"), ShowAd("ShowAd"), Diagnostics(
				"Diagnostics"), Restore("Restore"), BuyCancel("BuyCancel"), BuyFailed(
				"BuyFailed"), BuyShowMessage("BuyShowMessage"), BuyShowMessageCancel(
				"BuyShowMessageCancel");

		
		String id;

		EventAction(String id) {
			this.id = id;
		}

		public String getValue() {
			return id;
		}	

	}

	public enum EventCategory {
		Commerce("Commerce"), Settings("Settings"), UI("UI"), Network("Network"), System(
				"System");

		String id;

		EventCategory(String id) {
			this.id = id;
		}

		public String getValue() {
			return id;
		}
	}

	public enum HitDimension {

		/**
		 * The numbers are the custom-dimension indices passed to setCustomDimension.
		 * trackEventWithDimension skips None (0).
		 */
		None(0), SessionCountOnEvent(3), URL(15), Search(16);

		int id;

		HitDimension(int id) {
			this.id = id;
		}

		public int getValue() {
			return id;
		}

	}

	//setting names
	public enum SettingNames{
		/**
		 * Constant names become the literal preference keys through toString, so renaming a
		 * constant orphans any value stored under the old name.
		 */
		db_initialized,

		refstr,
		installed,

		FLASH_BANDWIDTH,
		FLASH_MODE,
		FLASH_LOCAL,

		ADJUSTMENT_RATE,
		INTERACTION_MODE_TIMEOUT,
		PLAYER_TOLERANCE_IN_SECS,

		AppsvInactive,
		MIN_FRAME_BUFFER,
		MOVIE_BUFFER_IN_SEC,
		AUDIO_BUFFER_SIZE_IN_SECS,

		AppsvKinetic,
		userGroup, appsvguid, avid,
		
		historyShortcutUsed, SETTINGS_USERAGENT, SETTINGS_COLORS, BillingEngineVersion, SETTINGS_POPUP, cursess, maxsess, adalc, SETTINGS_ADBLOCK, SETTINGS_DONOTTRACK, PRIVACY_PRIVATEBROWSING, SETTINGS_AUTOFULLSCREEN,

		FLASH_NAVIGATION,
		FLASH_PORT,
		FONT_SIZE,
		FLASH_ENGINE,
		DEFAULT_HOMEPAGE,
		adscont, dnum, lbolt, normalScreenPressed, flashKeyboardPressed, mouseModePressed, addbookmarkv1, tutorialshown,
		lastdiscmsg, lastdistimes, restorepass, flashboltshown, expiration, forceversion, admob, billingChanged, lastConfigVersion, configInt0, configInt1, configInt2, configIng3, configString0, configString1, configString2, configString3, configBool0, configBool1, configBool2, configBool3, configFloat0, configFloat1, configFloat2, configFloat3, configLong0, configLong1, configLong2, configLong3, downloadUrl0, downloadUrl1, downloadUrl2, downloadUrl3,
		downloadUrl4, downloadUrl5, downloadUrl6, downloadUrl7, downloadUrl8, downloadUrl9,
		downloadFileName0, downloadFileName1, downloadFileName2, downloadFileName3, downloadFileName4, downloadFileName5, downloadFileName6, downloadFileName7, downloadFileName8, downloadFileName9,
		downloadTries0, downloadTries1, downloadTries2, downloadTries3, downloadTries4, downloadTries5, downloadTries6, downloadTries7, downloadTries8, downloadTries9, helpStage, addbookmarkv2, currentTheme, amznPurchases, purchaseOrSubscription, newAds,
		mediationEngine, adid
	}

	//the deployment store types
	public enum StoreTypes {
		GOOGLEPLAY,
		AMAZON
	}

	public enum UserDimension {
		/**
		 * Indices for user-level custom dimensions, used by trackUserDimension. Apart from None,
		 * they differ from HitDimension's 3, 15 and 16.
		 */
		None(0), IsPremium(1), SessionCountOnConvert(2), TotalSessionCount(4), Settings(
				5), UserGroup(6), Homepage(7);

		int id;

		UserDimension(int id) {
			this.id = id;
		}

		public int getValue() {
			return id;
		}

	}
	
}
