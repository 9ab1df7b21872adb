package com.renrino.appviewer.billing;

import com.renrino.appviewer.utils.CommonUtils;

class InventoryListener implements InventoryQueryCallback {
    final IabHelper outer;

    InventoryListener(IabHelper iabHelper) {
        outer = iabHelper;
    }

    @Override
    public void onInventoryQueried(BillingResult result, Inventory inventory) {
        CommonUtils.logDebug("Query inventory finished.");

        // if we were disposed of in the meantime, quit.
        if (outer.activity.getIabHelper() == null)
            return;

        // Is it a failure?
        if (result.isFailure()) {
            CommonUtils.logDebug("Failed to query inventory: " + result);
            return;
        }

        CommonUtils.logDebug("Query inventory was successful.");

        /*
         * Check for items we own.
         */
        outer.handleInventory(inventory);

        outer.setUiEnabled(false);

        CommonUtils.logDebug("Initial inventory query finished; enabling main UI.");
    }
}
