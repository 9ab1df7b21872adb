package com.renrino.appviewer.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.renrino.appviewer.controller.MainApp;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.appviewer.utils.CommonUtils.UserDimension;
import com.renrino.vpn.R;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

class PurchaseListener implements PurchaseFinishedCallback {

    final IabHelper outer;

    PurchaseListener(IabHelper iabHelper) {
        outer = iabHelper;
    }

    // Callback for when a purchase is finished
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        CommonUtils.logDebug("Purchase finished: " + result + ", purchase: " + purchase);

        // if we were disposed of in the meantime, quit.
        if (outer.activity.getIabHelper() == null)
            return;

        if (result.isFailure()) {
            CommonUtils.logDebug("Error purchasing: " + result);
            if (!result.isCancelled()) {
                // handle error
                AlertDialog.Builder builder2 = new AlertDialog.Builder(outer.activity);
                builder2.setTitle("Unable to purchase").setMessage(
                        "We are sorry but you cannot make a purchase at this time due to the following reason: "
                                + result.getMessage());

                DialogInterface.OnClickListener dialogClickListener2 = new DismissDialogListener(this);

                builder2.setPositiveButton("Close", dialogClickListener2);
                CommonUtils.trackEvent(EventCategory.Commerce, EventAction.BuyFailed, result.getMessage());
                builder2.show();

            } else {
                CommonUtils.trackEvent(EventCategory.Commerce, EventAction.BuyCancel,
                        (purchase == null ? "User Cancelled" : purchase.getSku()));
            }

            outer.setUiEnabled(false);
            return;
        } else {

            CommonUtils.trackEvent(EventCategory.Commerce, EventAction.Buy, purchase.getSku() == null ? "" : purchase
                    .getSku());

            List<Purchase> purchaseList = new LinkedList<Purchase>();
            purchaseList.add(purchase);
            if (!outer.sendPurchasesToServer(purchaseList)) {
                CommonUtils.logDebug("Error purchasing. Authenticity verification failed.");
                outer.setUiEnabled(false);
                return;
            } else {

                CommonUtils.logDebug("Purchase successful.");
            }

            if (purchase.getSku().equals(
                    CommonUtils.getOverriddenString(R.string.com_renrino_vpn_annualsubscription))) {
                // bought the premium upgrade!

                CommonUtils.trackUserDimension(UserDimension.SessionCountOnConvert,
                        String.valueOf(outer.activity.controller.adapter));

                CommonUtils.trackEvent(EventCategory.Commerce, EventAction.Buy, "Success");

                CommonUtils.logDebug("Purchase is annual subscription. Congratulating user.");
                Toast.makeText(MainApp.instance, CommonUtils.getOverriddenString(R.string.billingsuccess),
                        Toast.LENGTH_LONG).show();

                Calendar current = Calendar.getInstance();
                current.setTimeInMillis(purchase.purchaseTime);
                current.add(Calendar.YEAR, 1);
                String newExpiration = DateFormat.format("yyyy-MM-dd", current.getTime()).toString();

                CommonUtils.setStringSetting(SettingNames.expiration, newExpiration);

            } else {

                Calendar current = Calendar.getInstance();
                if (purchase.getSku().contains(String.valueOf(current.get(Calendar.YEAR)))) {
                    // bought the premium upgrade!
                    CommonUtils.trackUserDimension(UserDimension.SessionCountOnConvert,
                            String.valueOf(outer.activity.controller.adapter));

                    CommonUtils.trackEvent(EventCategory.Commerce, EventAction.Buy, "Success");

                    CommonUtils.logDebug("Purchase is premium upgrade. Congratulating user.");
                    Toast.makeText(MainApp.instance, CommonUtils.getOverriddenString(R.string.billingsuccess),
                            Toast.LENGTH_LONG).show();

                    current = Calendar.getInstance();
                    current.setTimeInMillis(purchase.purchaseTime);
                    current.add(Calendar.YEAR, 1);
                    String newExpiration = DateFormat.format("yyyy-MM-dd", current.getTime()).toString();

                    CommonUtils.setStringSetting(SettingNames.expiration, newExpiration);
                }
            }
            outer.setUiEnabled(false);
        }
    }
}
