/*
 * Handles the Play Store install-referrer broadcast by taking a source name from the intent and
 * storing it as the refstr setting. The name comes from the data URI's utm_source or referrer
 * parameter, or else from the "referrer" extra. It is cut to 16 characters and given a prefix
 * first. Once a name is stored and the main activity and its controller exist,
 * BrowserSettingsController.getFlashEngine() is called. The intent is then always passed on to the
 * analytics CampaignTrackingReceiver. Every failure in either step is caught and ignored.
 */
package com.renrino.appviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renrino.appviewer.controller.BrowserSettingsController;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class AVInstallReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
        //These lines get the referrer string from the intent
    	if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
    	{
    		// Set once a name is stored; it skips the extra-string fallback and gates the
    		// getFlashEngine call below.
    		Boolean gotrefname = false;
    		try {
    			Uri referrerUri = intent.getData();
    			if (referrerUri!=null)
    			{
    				// utm_source from analytics
    				if (referrerUri.getQueryParameter("utm_source")!=null)
    				{
	            		String refname = referrerUri.getQueryParameter("utm_source");
	            		// limit to 16 characters
	            		refname = refname.substring(0,Math.min(refname.length(), 16));
	    				// The c= prefix marks a utm_source value. For example,
	    				// "newsletter_spring_2x" (20 chars) is stored as "c=newsletter_sprin".
	    				CommonUtils.setStringSetting(SettingNames.refstr, "c="+refname);
	            		gotrefname = true;
    				}
	            	else if (referrerUri.getQueryParameter("referrer")!=null)
    				{
	            		String refname = referrerUri.getQueryParameter("referrer");
	            		// limit to 16 characters
	            		refname = refname.substring(0,Math.min(refname.length(), 16));
	    				CommonUtils.setStringSetting(SettingNames.refstr, "r="+refname);
	            		gotrefname = true;
	            	}
    			}
    			if (!gotrefname)
    			{
    				// Fallback when the data URI is missing or has neither parameter.
    				String referrer = intent.getStringExtra("referrer");
	                if (referrer!=null)
	                {
        				try
        				{
        			      // The dummy host lets Uri parse the raw extra as a query string, so
        			      // "utm_source=abc&utm_medium=x" yields "abc". With neither key, or if
        			      // parsing throws, the raw extra is kept.
        			      Uri u = Uri.parse("http://test?"+referrer);
        			      if (u.getQueryParameter("utm_source")!=null)
        			      {
        			    	  referrer = u.getQueryParameter("utm_source");
        			      }
        			      else if (u.getQueryParameter("referrer")!=null)
        			      {
        			    	  referrer = u.getQueryParameter("referrer");
        			      }
        				}
        				catch (Exception e)
        				{
        				}
        				// limit to 16 characters
	            		referrer = referrer.substring(0,Math.min(referrer.length(), 16));
        			    // The r= prefix is used here even when the value came from utm_source.
        			    CommonUtils.setStringSetting(SettingNames.refstr, "r="+referrer);
	            		gotrefname = true;
	                }
    			}
    			if (gotrefname)
    			{
    				if (MainActivity.instance!=null)
    				{
    					if (MainActivity.instance.controller!=null)
    					{
    						// The return value is not used; the call only happens when the
    						// activity and its controller are present.
    						BrowserSettingsController.getFlashEngine();
    					}
    				}
    			}
    		}
    		catch (Exception e)
    		{
    		}

        	// Runs whether or not a referrer name was stored above.
        	try {
    			// pass the referrer on to analytics campaign tracking
	            CampaignTrackingReceiver receiver =new com.google.android.gms.analytics.CampaignTrackingReceiver();
	            receiver.onReceive(context, intent);
    		}
    		catch (Exception e)
    		{
    		}
    	}
    }
}
