/*
 * Receives billing results from two sources and acts on them. The Amazon Appstore callbacks
 * (product data, purchase, purchase updates, user data) log each outcome and forward products,
 * unavailable SKUs, receipts and user data to the PurchaseManager given at construction, which
 * records and fulfills. onPurchaseFinished serves the other flow through the IabHelper given to
 * the package-private constructor: it reports failures in a dialog, sends successful purchases to
 * the server and, for recognized SKUs, stores an expiration one year after the purchase time. Each
 * constructor sets only its own collaborator, so an instance serves one of the two paths.
 */
package com.renrino.appviewer.billing;

import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.renrino.appviewer.controller.MainApp;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.appviewer.utils.CommonUtils.UserDimension;
import com.renrino.vpn.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchaseListener implements PurchasingListener, PurchaseFinishedCallback {
    
    /**
     * Last user id and marketplace from a successful onUserDataResponse, kept here in addition to
     * being passed to the purchase manager.
     */
    private String userId = null;
    private String marketplace = null;
    /**
     * Passed to each follow-up getPurchaseUpdates request made while a response reports more
     * pages; package-private and never changed within this class.
     */
    boolean reset = false;
    
    private PurchaseManager purchaseManager;
    
    public PurchaseListener(PurchaseManager purchaseManager) 
    {
    	this.purchaseManager = purchaseManager;
    }
    
    /**
     * This is the callback for {@link PurchasingService#getProductData}. The available
     * products and the unavailable SKUs are passed on to the purchase manager.
     * 
     * @param response
     *            The response from the Amazon Appstore Purchasing Service. Contains the status
     *            of the request as well as additional data for an in progress or completed request.
     */
    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        CommonUtils.logDebug("onProductDataResponse: RequestStatus (" + status + ")");
        switch (status) {
        case SUCCESSFUL:
            final Map<String, Product> productData = response.getProductData();
            final Set<String> unavailableSkus = response.getUnavailableSkus();
            for (final String sku : unavailableSkus) {
                CommonUtils.logDebug("Unavailable SKU:" + sku);
            }
            // onProductsLoaded only raises availability flags and onUnavailableSkus only lowers
            // them, so together they settle the flags for the known SKUs named in this response.
            purchaseManager.onProductsLoaded(productData);
            purchaseManager.onUnavailableSkus(unavailableSkus);
            break;

        case FAILED:
        default:
            CommonUtils.logDebug("onProductDataResponse: failed, should retry request");
            // Any non-successful status clears only the subscription flag; the lifetime flag keeps
            // its last value.
            purchaseManager.clearSubscriptionAvailable();
            break;
        }
    }

    /**
     * This is the callback for {@link PurchasingService#purchase}.
     * A successful receipt is passed on to the purchase manager; failures are reported to the user.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) 
    {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        
        CommonUtils.logDebug("onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
        
        switch (status) {
        case SUCCESSFUL:
            final Receipt receipt = response.getReceipt();

            CommonUtils.logDebug("onPurchaseResponse: receipt json:" + receipt.toJSON());

            //local persistence and send request to server
            CommonUtils.trackEvent(EventCategory.Commerce, EventAction.Buy, receipt.getSku());        
            // Recording, expiry update and store fulfillment all happen in the manager; the user
            // data is passed along, but the manager reads its own stored user for the report and
            // the marketplace check, so that must already have been set, for example by
            // onUserDataResponse.
            purchaseManager.dispatchReceipt(response.getRequestId().toString(), receipt, response.getUserData());
            
            break;

        case FAILED:
        case NOT_SUPPORTED:
            CommonUtils.logDebug("onPurchaseResponse: failed so remove purchase request from local storage");
            CommonUtils.trackEvent(EventCategory.Commerce, EventAction.BuyFailed, "");
            // A receipt on the failed response lets the message name the SKU; without one the user
            // is told to check the store login instead.
            if (response.getReceipt() != null)
            	purchaseManager.onPurchaseFailed("Unable to purchase " + response.getReceipt().getSku() + " item not available.");
            else
            	purchaseManager.onPurchaseFailed("Please make sure you are logged in to Amazon app store or Amazon App Store may not be available at this time.");
            break;

        case INVALID_SKU:
            CommonUtils.logDebug("onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
            // Reuses the unavailable-SKU path with a one-element set, which clears that product's
            // availability flag and shows a toast if the SKU is one of the two known ones.
            Set<String> unavailableSkus = new HashSet<String>();
            unavailableSkus.add(response.getReceipt().getSku());
            purchaseManager.onUnavailableSkus(unavailableSkus);
            break;
            
       // This status only logs; no receipt is dispatched to the manager for it.
       case ALREADY_PURCHASED:
           CommonUtils.logDebug("onPurchaseResponse: already purchased, you should verify the subscription purchase on your side and make sure the purchase was granted to customer");
           break;
        }
    }

    /**
     * This is the callback for {@link PurchasingService#getPurchaseUpdates}. The user data
     * is updated and each receipt is passed on to the purchase manager; further updates
     * are requested while the response has more.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        switch (response.getRequestStatus()) {
        case SUCCESSFUL:
            // User data is updated before the receipts so the manager's recording and fulfillment
            // see the user of this response.
            purchaseManager.updateUserData(response.getUserData().getUserId(), response.getUserData().getMarketplace());
            // Every receipt in this page is dispatched with the page's request id; the manager
            // handles cancelled and active receipts alike.
            for (final Receipt reciept : response.getReceipts()) 
            {
            	purchaseManager.dispatchReceipt(response.getRequestId().toString(), reciept, response.getUserData());
            }
            
            // While the service reports more receipts another request is issued, and its answer
            // comes back through this same callback, so pages are processed one after another.
            if (response.hasMore()) {
                CommonUtils.logDebug("Initiating Another Purchase Updates with more");
                PurchasingService.getPurchaseUpdates(reset);
            }
            break;
        case FAILED:
        default:
            CommonUtils.logDebug("onProductDataResponse: failed, should retry request");
            // Same handling as a failed product data request: only the subscription flag is
            // cleared.
            purchaseManager.clearSubscriptionAvailable();
            break;
        }
    }

    /**
     * This is the callback for {@link PurchasingService#getUserData}. The
     * current Amazon user ID and marketplace are passed on to the purchase manager.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
        case SUCCESSFUL:
            // Stored on the listener and forwarded; a FAILED or NOT_SUPPORTED status leaves both
            // the listener fields and the manager's user data unchanged.
            userId = response.getUserData().getUserId();

            marketplace = response.getUserData().getMarketplace();
            purchaseManager.updateUserData(userId, marketplace);
            break;

        case FAILED:
        case NOT_SUPPORTED:
            break;
        }
    }

    /**
     * Supplies the activity, server verification and buy button used by onPurchaseFinished; set
     * only by the package-private constructor.
     */
    IabHelper iabHelper;

    PurchaseListener(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }

    // Callback for when a purchase is finished
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        CommonUtils.logDebug("Purchase finished: " + result + ", purchase: " + purchase);

        // if we were disposed of in the meantime, quit.
        if (iabHelper.activity.getIabHelper() == null)
            return;

        // On failure the buy button is reset and the method returns before any server call or
        // expiry change; cancellation is only tracked, while other errors also show a dialog with
        // the result message.
        if (result.isFailure()) {
            CommonUtils.logDebug("Error purchasing: " + result);
            if (!result.isCancelled()) {
                // handle error
                AlertDialog.Builder builder = new AlertDialog.Builder(iabHelper.activity);
                builder.setTitle("Unable to purchase").setMessage(
                        "We are sorry but you cannot make a purchase at this time due to the following reason: "
                                + result.getMessage());

                builder.setPositiveButton("Close", new DismissDialogListener(this));
                CommonUtils.trackEvent(EventCategory.Commerce, EventAction.BuyFailed, result.getMessage());
                builder.show();

            } else {
                CommonUtils.trackEvent(EventCategory.Commerce, EventAction.BuyCancel,
                        (purchase == null ? "User Cancelled" : purchase.getSku()));
            }

            iabHelper.setBuyButtonDisabled(false);
            return;
        } else {

            // A successful result is tracked as a Buy event before verification, so a purchase the
            // server later rejects still counts here.
            CommonUtils.trackEvent(EventCategory.Commerce, EventAction.Buy, purchase.getSku() == null ? "" : purchase
                    .getSku());

            List<Purchase> purchaseList = new LinkedList<Purchase>();
            purchaseList.add(purchase);
            // The single purchase is sent in a list; if sendPurchasesToServer returns false no
            // expiration is written and the button is reset.
            if (!iabHelper.sendPurchasesToServer(purchaseList)) {
                CommonUtils.logDebug("Error purchasing. Authenticity verification failed.");
                iabHelper.setBuyButtonDisabled(false);
                return;
            } else {

                CommonUtils.logDebug("Purchase successful.");
            }

            // The annual subscription SKU comes from an overridable string resource rather than a
            // constant, so changing that resource changes which SKU grants the expiry.
            if (purchase.getSku().equals(
                    CommonUtils.getOverriddenString(R.string.com_renrino_vpn_annualsubscription))) {
                // bought the premium upgrade!

                CommonUtils.trackUserDimension(UserDimension.SessionCountOnConvert,
                        String.valueOf(iabHelper.activity.controller.sessionCount));

                CommonUtils.trackEvent(EventCategory.Commerce, EventAction.Buy, "Success");

                CommonUtils.logDebug("Purchase is annual subscription. Congratulating user.");
                Toast.makeText(MainApp.instance, CommonUtils.getOverriddenString(R.string.billingsuccess),
                        Toast.LENGTH_LONG).show();

                // Expiration is the purchase time plus one calendar year, stored as yyyy-MM-dd;
                // for example a purchase on the last day of February in a leap year expires on the
                // last day of February the following year.
                Calendar current = Calendar.getInstance();
                current.setTimeInMillis(purchase.purchaseTime);
                current.add(Calendar.YEAR, 1);
                String newExpiration = DateFormat.format("yyyy-MM-dd", current.getTime()).toString();

                CommonUtils.setStringSetting(SettingNames.expiration, newExpiration);

            } else {

                Calendar current = Calendar.getInstance();
                // Any other SKU counts as an upgrade only if its text contains the current
                // four-digit year, taken when this callback runs; SKUs without it pass
                // verification but get no expiry or toast.
                if (purchase.getSku().contains(String.valueOf(current.get(Calendar.YEAR)))) {
                    // bought the premium upgrade!
                    CommonUtils.trackUserDimension(UserDimension.SessionCountOnConvert,
                            String.valueOf(iabHelper.activity.controller.sessionCount));

                    CommonUtils.trackEvent(EventCategory.Commerce, EventAction.Buy, "Success");

                    CommonUtils.logDebug("Purchase is premium upgrade. Congratulating user.");
                    Toast.makeText(MainApp.instance, CommonUtils.getOverriddenString(R.string.billingsuccess),
                            Toast.LENGTH_LONG).show();

                    // A new Calendar replaces the one used for the year check, so the expiry again
                    // starts from the purchase time rather than from now.
                    current = Calendar.getInstance();
                    current.setTimeInMillis(purchase.purchaseTime);
                    current.add(Calendar.YEAR, 1);
                    String newExpiration = DateFormat.format("yyyy-MM-dd", current.getTime()).toString();

                    CommonUtils.setStringSetting(SettingNames.expiration, newExpiration);
                }
            }
            // Reached on both successful branches, including SKUs that matched neither check.
            iabHelper.setBuyButtonDisabled(false);
        }
    }
}
