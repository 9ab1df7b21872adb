package com.renrino.appviewer.billing;

import com.renrino.appviewer.MainActivity;
import com.renrino.appviewer.utils.CommonUtils;

/**
 * Runs once billing setup completes and starts the inventory query.
 */
class SetupListener implements SetupFinishedCallback {

    private final MainActivity activity;
    final IabHelper iabHelper;

    SetupListener(IabHelper iabHelper, MainActivity activity) {
        this.iabHelper = iabHelper;
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        CommonUtils.logDebug("Setup finished.");

        // On failure no inventory is queried, so the stored expiration stays unchanged.
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            CommonUtils.logDebug("Problem setting up in-app billing: " + result);
            return;
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (activity.getIabHelper() == null)
            return;

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        CommonUtils.logDebug("Setup successful. Querying inventory.");

        // Reached only after setup succeeded and the activity still holds a helper.
        iabHelper.queryInventory();

    }
}
