/*
 * Tracks Amazon Appstore product availability and the current store user, and turns receipts into
 * a persisted purchase list, an expiration date and a server report. updateUserData and the
 * availability callbacks set state, and dispatchReceipt routes each receipt by product type to a
 * handler that records it and, unless cancelled, notifies the store of fulfillment. recordPurchase
 * rewrites the stored list and, when the active state of the expiration changes, saves the new
 * date and starts sendPurchaseData, which retries until the server answers true or attempts run
 * out. Recording and fulfillment read the stored userData, so updateUserData must come first.
 */
package com.renrino.appviewer.billing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.network.AsyncHttpRequest;
import com.renrino.appviewer.network.RequestCallback;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PurchaseManager
{
	/**
	 * Current store user; replaced only when the user id changes and cleared when a null id
	 * arrives.
	 */
	private UserInfo userData;
	/**
	 * Availability flags: raised by onProductsLoaded, lowered by onUnavailableSkus, and for the
	 * subscription also by clearSubscriptionAvailable; isPurchased returns one of them.
	 */
	private boolean subscriptionAvailable;
	private boolean fullAvailable;
	public boolean purchasing = false;
	final MainActivity activity;
	private Handler mainHandler;
	
	public PurchaseManager(MainActivity activity)
	{
		this.activity = activity;
        // Bound to the main looper, so delayed retries of the server report are queued on the main
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
	}
	
	// Reports purchase data to the server, retrying with a growing delay up to 20 times
	private void sendPurchaseData(final Handler handler, final String url, final int attempt)
	{
		// Every error, and every response other than the exact text true ignoring case, schedules
		// the same URL again.
		new AsyncHttpRequest(handler, new RequestCallback() 
		{
			@Override
			public void onStarted(AsyncHttpRequest request)
			{
			}
			
			@Override
			public void onError(AsyncHttpRequest request, Exception ex)
			{
				CommonUtils.logDebug("error sending purchase data to server - " + ex.getMessage());
				CommonUtils.trackEvent(EventCategory.System, EventAction.Diagnostics, "FailedToCommunicateBuyWithAVServer - " + ex.getMessage());
				// The delay grows linearly: attempt 0 waits 10 s before attempt 1, attempt 19
				// waits 200 s before attempt 20, and a failure of attempt 20 gives up, so at most
				// 21 requests are made.
				if (attempt < 20)
				{
				    handler.postDelayed( new Runnable() 
					{
				    	public void run()
						{ 
							sendPurchaseData(handler, url, attempt + 1);
						}
				    }, 
				    (attempt + 1) * 10 * 1000);
				}
				else
				{
					CommonUtils.logDebug("too many tries sending purchase data, giving up");
					CommonUtils.trackEvent(EventCategory.System, EventAction.Diagnostics, "FailedToCommunicateBuyWithAVServerGiveup");
				}
			}
			
			@Override
			public void onTextLoaded(AsyncHttpRequest request, String text)
			{
				if (text != null && text.equalsIgnoreCase("true"))
				{
					CommonUtils.logDebug("server responded to purchase data");
					// Only a true response reaches the controller, and no further retry is
					// scheduled.
					activity.controller.onPurchaseConfirmed();
				}
				else
				{
					CommonUtils.logDebug("error sending purchase data to server - server did not respond with true");
					CommonUtils.trackEvent(EventCategory.System, EventAction.Diagnostics, "FailedToCommunicateBuyWithAVServer - " + text);
					if (attempt < 20)
					{
					    handler.postDelayed( new Runnable() 
						{
					    	public void run()
							{ 
								sendPurchaseData(handler, url, attempt + 1);
							}
					    }, 
					    (attempt + 1) * 10 * 1000);
					}
					else
					{
						CommonUtils.logDebug("too many tries sending purchase data, giving up");
						CommonUtils.trackEvent(EventCategory.System, EventAction.Diagnostics, "FailedToCommunicateBuyWithAVServerGiveup");
					}
				}
			}

			@Override
			public void onBitmapLoaded(AsyncHttpRequest request, Bitmap bitmap)
			{
			}
		})
		.requestGet(url);
	}
	
	private void recordPurchase(String receiptId, String sku, String state, Date purchaseDate, Date cancelDate)
	{
		// The previous expiration is parsed only to compare its active state with the new one; a
		// missing or unparsable value counts as the epoch, that is, already expired.
		String exp = CommonUtils.getStringSetting(SettingNames.expiration, null);
		Date expDate;
		SimpleDateFormat formatter; 
		formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		if (exp == null || exp.isEmpty())
		{
			expDate = new Date(0);
		}
		else
		{
			try
			{
				expDate = formatter.parse(exp);
			}
			catch (ParseException e)
			{
				expDate = new Date(0);
			}
		}
		
		StringBuilder newPurchases = new StringBuilder();
		boolean recorded = false;
		// The new expiry starts at the epoch and is raised to the latest date any purchased record
		// yields.
		Date newExpDate = new Date(0);
		// Stored records have the form receiptId:sku:state, separated by ';'
		String records = CommonUtils.getStringSetting(SettingNames.amznPurchases, "");
		if (!records.isEmpty())
		{
			String[] splits = records.split(";");
			for (int i = 0; i < splits.length; i ++)
			{
				// Relies on each record having three ':'-separated fields, the form written back
				// below.
				String[] innerSplits = splits[i].split(":");
				String pReceiptId = innerSplits[0];
				String pSku = innerSplits[1];
				String pState = innerSplits[2];
				
				// A matching receipt id takes the new state in place, so a repeated receipt
				// updates its record instead of adding a second one.
				if (pReceiptId.equals(receiptId))
				{
					pState = state;
					recorded = true;
				}
				
				if (pState.equals("purchased"))
				{
					// Both known SKUs give one year from now, not from the purchase date; any
					// other purchased SKU gives the current time, which does not count as active
					// in the check below.
					Calendar temp = Calendar.getInstance();
					if (pSku.equals(ProductSku.LIFETIME.getSku()))	
					{
						temp.add(Calendar.YEAR, 1);	
					}
					else if (pSku.equals(ProductSku.SUBSCRIPTION.getSku()))	
					{
						temp.add(Calendar.YEAR, 1);	
					}
					
					if (temp.getTime().after(newExpDate))
					{
						newExpDate = temp.getTime();
					}
				}
				
				splits[i] = pReceiptId + ":" + pSku + ":" + pState;
			}
			
			for (int i = 0; i < splits.length; i ++)
			{
				if (i != 0)
					newPurchases.append(";");
				
				newPurchases.append(splits[i]);
			}
		}
		
		// An unseen receipt is appended as a new record and contributes to the expiry in the same
		// way.
		if (!recorded)
		{
			if (newPurchases.length() != 0)
				newPurchases.append(";");
			
			newPurchases.append(receiptId + ":" + sku + ":" + state);
			if (state.equals("purchased"))
			{
				Calendar temp = Calendar.getInstance();
				if (sku.equals(ProductSku.LIFETIME.getSku()))	
				{
					temp.add(Calendar.YEAR, 1);
				}
				else if (sku.equals(ProductSku.SUBSCRIPTION.getSku()))	
				{
					temp.add(Calendar.YEAR, 1);	
				}
				
				if (temp.getTime().after(newExpDate))
				{
					newExpDate = temp.getTime();
				}
			}
		}
		
		CommonUtils.setStringSetting(SettingNames.amznPurchases, newPurchases.toString());
		
		// Only a change in active state writes the expiration and reports to the server. Example:
		// an empty stored expiration (epoch, inactive) plus a new purchased subscription gives now
		// plus one year, active, so both happen; a second purchase while already active changes
		// nothing here; cancelling the only purchased record leaves the new expiry at the epoch,
		// inactive, which is written and reported.
		if (expDate.after(new Date()) != newExpDate.after(new Date()))
		{
			CommonUtils.setStringSetting(SettingNames.expiration, DateFormat.format("yyyy-MM-dd", newExpDate).toString());
			
			StringBuilder call = new StringBuilder();
			call.append(CommonUtils.amazonUrl + "/AmazonStoreV2?");
			
			try
			{
				// If UTF-8 encoding is unavailable the report is skipped, but the list and
				// expiration written above remain.
				call.append("did=" + URLEncoder.encode(CommonUtils.getAvid(), "UTF-8") + "&gid=" + URLEncoder.encode(CommonUtils.getGuid(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e1)
			{
				return;
			}
			
			call.append("&dt=" + Uri.encode(Build.MODEL));
			call.append("&appid=" + CommonUtils.getAppId());
			// Reads the stored user, so updateUserData must have run with a non-null id before a
			// state change is recorded.
			call.append("&u=" + userData.getUserId());
			call.append("&p=" + receiptId);
			call.append("&pid=" + sku);
			call.append("&state=" + state);
			
			if (cancelDate != null)
			{
				call.append("&cd=" + DateFormat.format("yyyy-MM-dd", cancelDate).toString());	
			}

			if (purchaseDate != null)
			{
				call.append("&pd=" + DateFormat.format("yyyy-MM-dd", purchaseDate).toString());	
			}
			
			if (PurchasingService.IS_SANDBOX_MODE)
			{
				call.append("&sandbox=yes");
			}
			
			// Starts at attempt 0 on the main handler; this returns before the request finishes.
			sendPurchaseData(mainHandler, call.toString(), 0);
		}
	}

	private void setSubscriptionAvailable(boolean enabled)
	{
		subscriptionAvailable = enabled;
	}
	
	/**
	 * Any Throwable from recording or fulfillment ends in a toast instead of propagating to the
	 * store callback.
	 */
	private void handleEntitledReceipt(Receipt receipt, UserData userData)
	{
		try
		{
			if (receipt.isCanceled())
			{
				recordPurchase(receipt.getReceiptId(), receipt.getSku(), "cancelled", null, receipt.getCancelDate());
			}
			else
			{
				recordPurchase(receipt.getReceiptId(), receipt.getSku(), "purchased", receipt.getPurchaseDate(), null);
				// Cancelled receipts are recorded but never get a fulfillment notification.
				fulfillLifetimeReceipt(receipt, userData);	
			}
		}
		catch (Throwable e)
		{
			Toast.makeText(activity, "Purchase cannot be completed, please retry", Toast.LENGTH_LONG).show();	
		}
	}
	
	private void fulfillLifetimeReceipt(Receipt receipt, UserData userData)
	{
		// Checks against the stored user's marketplace, not the userData argument; a receipt whose
		// SKU is not the lifetime SKU is reported to the store as UNAVAILABLE.
		final ProductSku fullProductSku = ProductSku.fromSku(receipt.getSku(), this.userData.getMarketplace());
		if (fullProductSku != ProductSku.LIFETIME)
		{
			CommonUtils.logDebug("The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
			return;
		}

		try
		{
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		}
		catch (Throwable e)
		{
			CommonUtils.logDebug("Failed to grant entitlement purchase, with error " + e.getMessage());
		}
	}
	
	private void fulfillSubscriptionReceipt(Receipt receipt, UserData userData)
	{
		// Mirrors the lifetime check for the subscription SKU, with the same UNAVAILABLE and
		// FULFILLED outcomes.
		final ProductSku subscriptionSku = ProductSku.fromSku(receipt.getSku(), this.userData.getMarketplace());
		if (subscriptionSku != ProductSku.SUBSCRIPTION)
		{
			CommonUtils.logDebug("The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
		}
		else
		{
			try
			{
				PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
			}
			catch (Throwable e)
			{
				CommonUtils.logDebug("Failed to grant entitlement purchase, with error " + e.getMessage());
			}
		}
	}

	public void handleSubscriptionReceipt(Receipt receipt, UserData userData)
	{
		try
		{
			if (receipt.isCanceled())
			{
				recordPurchase(receipt.getReceiptId(), receipt.getSku(), "cancelled", null, receipt.getCancelDate());
			}
			else
			{
				recordPurchase(receipt.getReceiptId(), receipt.getSku(), "purchased", receipt.getPurchaseDate(), null);
				fulfillSubscriptionReceipt(receipt, userData);	
			}
		}
		catch (Throwable e)
		{
			Toast.makeText(activity, "Purchase cannot be completed, please retry", Toast.LENGTH_LONG).show();	
		}
	}
	
	public void onPurchaseFailed(String message)
	{
		Toast.makeText(activity, "Purchase failed! - " + message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Product types other than ENTITLED and SUBSCRIPTION are ignored, and requestId is not used.
	 */
	public void dispatchReceipt(String requestId, Receipt receipt, UserData userData)
	{
		switch (receipt.getProductType())
		{
			case ENTITLED:
				handleEntitledReceipt(receipt, userData);
				break;
			case SUBSCRIPTION:
				handleSubscriptionReceipt(receipt, userData);
				break;
			default:
				break;
			
		}
	}
	
	public void updateUserData(String userId, String marketplace)
	{
		// A null id clears the user; a new non-null id replaces it, while the same id keeps the
		// existing object even if the marketplace differs.
		if (userId == null)
		{
			if (userData != null)
			{
				userData = null;
			}
		}
		else
		{
			if (userData == null || !userId.equals(userData.getUserId()))
			{
				userData = new UserInfo(userId, marketplace);
			}
		}
	}
	
	public void onProductsLoaded(Map<String, Product> products)
	{
		// Only raises flags; a product missing from the map leaves its flag as it was.
		if (products.containsKey(ProductSku.SUBSCRIPTION.getSku()))
		{
			subscriptionAvailable = true;
		}
		
		if (products.containsKey(ProductSku.LIFETIME.getSku()))
		{
			fullAvailable = true;
		}
	}
	
	public void onUnavailableSkus(Set<String> unavailableSkus)
	{
		if (unavailableSkus.contains(ProductSku.SUBSCRIPTION.getSku()))
		{
			subscriptionAvailable = false;
			// Each unavailable known SKU shows its own toast, so both may appear for one call.
			Toast.makeText(activity, "The subscription product isn't available now!", Toast.LENGTH_LONG).show();
		}
		
		if (unavailableSkus.contains(ProductSku.LIFETIME.getSku()))
		{
			fullAvailable = false;
			Toast.makeText(activity, "The full product isn't available now!", Toast.LENGTH_LONG).show();
		}
	}

	public boolean isPurchased()
	{
		// if one time type
		int product = CommonUtils.getIntSetting(SettingNames.purchaseOrSubscription, 0);
		// Setting value 0 selects the one-time lifetime product and any other value selects the
		// subscription; the result is that product's availability flag, not a lookup of stored
		// receipts.
		if (product == 0)
		{
			return fullAvailable;
		}
		else
		{
			return subscriptionAvailable;
		}
	}

	public void clearSubscriptionAvailable()
	{
		// Leaves the lifetime flag untouched.
		setSubscriptionAvailable(false);
	}
}
