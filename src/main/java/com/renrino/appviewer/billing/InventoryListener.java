/*
 * Receives the result of the inventory query started by IabHelper.queryInventory. A successful
 * inventory is passed to IabHelper.handleInventory, and then the buy button is re-enabled.
 */
package com.renrino.appviewer.billing;

import com.renrino.appviewer.utils.CommonUtils;

class InventoryListener implements InventoryQueryCallback {
    final IabHelper iabHelper;

    InventoryListener(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }

    @Override
    public void onInventoryQueried(BillingResult result, Inventory inventory) {
        CommonUtils.logDebug("Query inventory finished.");

        // if we were disposed of in the meantime, quit.
        if (iabHelper.activity.getIabHelper() == null)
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
        iabHelper.handleInventory(inventory);

        // Reached only after a successful query; the earlier returns for a failed query, or for a
        // helper the activity no longer holds, skip this call.
        iabHelper.setBuyButtonDisabled(false);

        CommonUtils.logDebug("Initial inventory query finished; enabling main UI.");
    }
}
