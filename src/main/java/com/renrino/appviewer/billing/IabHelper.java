package com.renrino.appviewer.billing;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.renrino.appviewer.BookmarkItem;
import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.controller.BrowserSettingsController;
import com.renrino.appviewer.network.AsyncHttpRequest;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.vpn.R;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles in-app billing for the main activity: setup, purchase flows,
 * inventory queries and syncing purchases with the server.
 */
public class IabHelper extends BillingClient {
    MainActivity activity;

    /**
     * Main-looper handler. Server sends and all delayed retries are posted through it, so retries
     * run on the main thread.
     */
    private Handler handler;

    /**
     * Handle purchase and query inventory
     */
    PurchaseFinishedCallback purchaseListener = new PurchaseListener(this);
    InventoryQueryCallback inventoryListener = new InventoryListener(this);

    public IabHelper(MainActivity activity) {
        super(activity, null);
        // Hold a reference to the main activity object.
        this.activity = activity;
        // Create a Handler on the main thread.
        this.handler = new Handler(Looper.getMainLooper());

        // Set to matching public key given by Google Play.
        // The public key corresponds to the private key that
        // Android Market/Google Play
        // uses to sign requests.
        String base64PublicKey = getPublicKey();
        // Set before setup starts, so the key is in place before the setup callback queries
        // inventory.
        setPublicKey(base64PublicKey);

        // Start the setup process.
        CommonUtils.logDebug("Starting setup.");
        // On success, SetupListener queries inventory, which leads to handleInventory and possibly
        // a server sync.
        startSetup(new SetupListener(this, activity));
    }

    /**
     * Send the purchase data to server.
     *
     * @param purchaseData the request URL carrying the purchase data
     * @param handler      a handler so we can retry if there is not a connection
     * @param retryCount   the current retry count
     */
    void sendPurchaseData(String purchaseData, Handler handler, int retryCount) {
        // Each attempt gets a new ServerResponseHandler carrying this retry count, so its
        // callbacks can schedule the next attempt with the count plus one.
        AsyncHttpRequest request = new AsyncHttpRequest(handler,
                new ServerResponseHandler(this, retryCount, handler, purchaseData));
        request.requestGet(purchaseData);
    }

    /**
     * Send the purchase data and signatures to server.
     *
     * @param purchases list of all Purchase
     */
    boolean sendPurchasesToServer(List<Purchase> purchases) {
        // Two purchases give
        // base/GooglePlayV3?d0=..&s0=..&d1=..&s1=..&dt=..&appid=..&did=..&gid=..; each
        // data/signature pair ends with '&', so "dt" follows directly.
        StringBuilder purchaseData = new StringBuilder();
        purchaseData.append(CommonUtils.baseUrl + "/GooglePlayV3?");
        try {
            int i = 0;
            for (i = 0; i < purchases.size(); i++) {
                Purchase p = purchases.get(i);
                // Refreshed before its data and signature are read for verification and the URL.
                p.refresh();
                // One failed signature aborts the whole batch: false is returned and nothing is
                // sent.
                if (!PurchaseVerifier.verifyPurchase(getPublicKey(), p.getPurchaseData(), p.signature)) {
                    CommonUtils.logDebug("Purchase signature verification failed.");
                    return false;
                }
                purchaseData.append("d" + i + "=" + URLEncoder.encode(p.getPurchaseData(), "UTF-8") + "&s" + i + "="
                        + URLEncoder.encode(p.signature, "UTF-8") + "&");
            }
            purchaseData.append("dt=" + Uri.encode(Build.MODEL));
            purchaseData.append("&appid=" + CommonUtils.getAppId());
            purchaseData.append("&did=" + URLEncoder.encode(CommonUtils.getAvid(), "UTF-8"));
            purchaseData.append("&gid=" + URLEncoder.encode(CommonUtils.getGuid(), "UTF-8"));
        } catch (Exception e) {
            CommonUtils.logDebug("Unexpected error create request to server - " + e.getMessage());
            return true;
        }

        try {
            String url = purchaseData.toString();
            CommonUtils.logDebug("Sending for server verification:" + url);
            // The first attempt starts the retry count at 0.
            sendPurchaseData(url, handler, 0);
        } catch (Exception e) {

            CommonUtils.logDebug("Unexpected sending purchase update to server - " + e.getMessage());
        }

        // A false return means only that a signature failed to verify.
        return true;
    }

    /**
     * Base64-encoded RSA public key used for verifying the signature of
     * purchases, assembled from several parts.
     */
    private static String getPublicKey() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKC"
                + BookmarkItem.secondPart
                + "CfZDPb9XYBYuusBFL3T4iJFq3hM37LJIW3ZPjEig9gQnSrSQf8zw6P5LYBqXVNo+GydGc18dGCjNT5qbJLexJCxbQr4cgiRbw/WN+qVIk7kIzrHZq3m4vAea0uv1oYCsGjrvT++sFmuV"
                + BrowserSettingsController.secondaryKeyBlob
                + "BPI07lFVGsFK1cGj0O/5UzzCdwdHZ0Oxf3jKtEX/ttf2NpS+XPV/HLchawPltWC40U2egMj3/YfMVlfYQXs24a93YXPRiIO14UmvVQEQyPCzZ6C+lmfOLqv0t+aE+zBi3m0QIDAQAB";
    }

    /**
     * Launches the purchase flow.
     *
     * @param activity the current activity
     * @param sku      the sku of the product being purchased
     */
    public void launchPurchaseFlow(Activity activity, String sku) {
        // Both flows use request code 10001 and the same purchase listener.
        CommonUtils.logDebug("Upgrade button clicked; launching purchase flow for upgrade.");
        // Disable the buy button to ensure they don't click twice
        setBuyButtonDisabled(true);

        String avid = CommonUtils.getAvid();

        // Only the annual subscription SKU uses the subscription flow; every other SKU goes
        // through the one-time flow. The sku must not be null.
        if (sku.equals(CommonUtils.getOverriddenString(R.string.com_renrino_vpn_annualsubscription))) {
            startSubscriptionPurchaseFlow(activity, sku, 10001, purchaseListener, avid);
        } else {
            startPurchaseFlow(activity, sku, 10001, purchaseListener, avid);
        }
    }

    /**
     * Meant to update the buy button while a purchasing action is in process;
     * currently does nothing.
     *
     * @param disable do we disable the buy button
     */
    void setBuyButtonDisabled(boolean disable) {
        // TODO manage the buy button
    }

    /**
     * Updates the stored expiration date from the owned purchases and syncs
     * with the server when the subscription state changed.
     *
     * @param inventory the queried inventory
     * @return always true
     */
    boolean handleInventory(Inventory inventory) {
        // Each owned purchase is assumed to last one year from its purchase time, and the latest
        // such end date wins. A purchase made eleven months ago gives an expiration one month
        // ahead.
        Purchase bestPurchase = null;
        List<Purchase> purchases = inventory.getPurchases();

        // A missing, empty or unparseable stored date counts as the epoch, which means expired.
        String expirationDate = CommonUtils.getStringSetting(SettingNames.expiration, null);

        Date expiration = null;
        if (expirationDate != null && !expirationDate.isEmpty()) {
            try {
                // Parsed with the same "yyyy-MM-dd" pattern that is used when the date is written
                // back below.
                expiration = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(expirationDate);
            } catch (ParseException e) {
                expiration = new Date(0);
            }
        } else {
            expiration = new Date(0);
        }
        Date newExpiration = new Date(0);

        // get the latest expiration dates of subscriptions
        for (Purchase p : purchases) {
            // Only purchases in state 0 count toward the expiration.
            if (p.getPurchaseState() == 0) {
                Calendar current = Calendar.getInstance();
                current.setTimeInMillis(p.purchaseTime);
                current.add(Calendar.YEAR, 1);
                if (current.getTime().after(newExpiration)) {
                    newExpiration = current.getTime();
                    bestPurchase = p;
                }
            }
        }

        // if the subscription state changed, sync with the server.
        if (expiration.after(new Date()) != newExpiration.after(new Date())) {
            // Written only when the active/expired state flips. A later end date that keeps the
            // state active leaves the stored date unchanged. With no counted purchase, the epoch
            // date is stored.
            CommonUtils.setStringSetting(SettingNames.expiration,
                    DateFormat.format("yyyy-MM-dd", newExpiration).toString());
            if (bestPurchase != null) {
                // All purchases are sent, not just the one that set the expiration.
                sendPurchasesToServer(purchases);
            }
        }
        return true;
    }

    /**
     * Query the inventory.
     */
    public void queryInventory() {
        // Asynchronous; the result arrives in InventoryListener.
        queryInventoryAsync(inventoryListener);
    }
}
