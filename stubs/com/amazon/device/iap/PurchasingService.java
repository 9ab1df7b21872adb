package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Amazon Appstore's in-app purchasing service, in sandbox mode: no store is
 * reached and nothing is paid. Each request is answered on the main thread through the registered
 * listener. The user is one store account made for this device (a random id kept in the app's
 * private preferences, the marketplace of the default locale); every SKU asked for is offered; a
 * purchase fails. Receipts come only from a test's own {@link #grantReceipt}: a purchase of a
 * granted receipt's SKU then succeeds with it, and purchase updates list the granted receipts (on
 * a reset all of them, else those not yet fulfilled).
 */
public final class PurchasingService
{
	public static final boolean IS_SANDBOX_MODE = true;

	private static Context context;
	private static PurchasingListener listener;
	private static final List<Receipt> receipts = new ArrayList<Receipt>();
	private static final Set<String> fulfilled = new HashSet<String>();

	private PurchasingService()
	{
	}

	public static void registerListener(Context context, PurchasingListener listener)
	{
		use(context);
		PurchasingService.listener = listener;
	}

	/** For tests only: gives the user this receipt, as a paid purchase would. */
	public static synchronized void grantReceipt(Context context, Receipt receipt)
	{
		use(context);
		receipts.add(receipt);
	}

	public static void getUserData()
	{
		final UserData userData = userData();
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, userData));
			}
		});
	}

	public static void getProductData(Set<String> skus)
	{
		final Map<String, Product> products = new HashMap<String, Product>();
		for (String sku : skus)
		{
			products.put(sku, new Product(sku));
		}
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				// Every SKU is offered, none unavailable; the real service checks the store's
				// catalog.
				listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, new HashSet<String>()));
			}
		});
	}

	public static synchronized void getPurchaseUpdates(boolean reset)
	{
		final UserData userData = userData();
		final List<Receipt> updates = new ArrayList<Receipt>();
		for (Receipt receipt : receipts)
		{
			if (reset || !fulfilled.contains(receipt.getReceiptId()))
			{
				updates.add(receipt);
			}
		}
		final String requestId = UUID.randomUUID().toString();
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, userData, updates, false));
			}
		});
	}

	public static synchronized String purchase(String sku)
	{
		final UserData userData = userData();
		Receipt granted = null;
		for (Receipt receipt : receipts)
		{
			if (receipt.getSku().equals(sku))
			{
				granted = receipt;
			}
		}
		final Receipt receipt = granted;
		final String requestId = UUID.randomUUID().toString();
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				// Without a granted receipt this fails at once; the real service opens the store's
				// purchase screen.
				PurchaseResponse.RequestStatus status = receipt != null ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED;
				listener.onPurchaseResponse(new PurchaseResponse(requestId, userData, status, receipt));
			}
		});
		// A String here; the real service returns a RequestId.
		return requestId;
	}

	public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
		if (result == FulfillmentResult.FULFILLED)
		{
			fulfilled.add(receiptId);
		}
	}

	/** Receipts belong to one application: a new one (as each test has) starts with none. */
	private static synchronized void use(Context context)
	{
		Context application = context.getApplicationContext();
		if (application != PurchasingService.context)
		{
			PurchasingService.context = application;
			receipts.clear();
			fulfilled.clear();
		}
	}

	private static UserData userData()
	{
		SharedPreferences preferences = context.getSharedPreferences("amazon_iap", Context.MODE_PRIVATE);
		String userId = preferences.getString("userId", null);
		if (userId == null)
		{
			userId = UUID.randomUUID().toString();
			preferences.edit().putString("userId", userId).commit();
		}
		return new UserData(userId, Locale.getDefault().getCountry());
	}

	/** Posts the answer to the main thread, where it reaches the listener registered by then. */
	private static void answer(final Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					answer.run();
				}
			}
		});
	}
}
