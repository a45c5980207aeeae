package com.privotec.measuremap.main;

import com.privotec.measuremap.inapppurchase.IabHelper;
import com.privotec.measuremap.inapppurchase.IabResult;
import com.privotec.measuremap.inapppurchase.Inventory;
import com.privotec.measuremap.utils.Logger;

class InventoryQueryListener implements IabHelper.QueryInventoryFinishedListener {
    final BaseMainActivity activity;

    InventoryQueryListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        Logger.d("MainActivity", "Query inventory finished.");
        // Have we been disposed of in the meantime? If so, quit.
        if (activity.mInAppHelper == null) return;

        // Is it a failure?
        if (result.isFailure()) {
            activity.complain("Failed to query inventory: " + result);
            return;
        }
        Logger.d("MainActivity", "Query inventory was successful.");

        if (null != activity.app.mUsername) {
        }
        activity.verifyAndSavePurchase(inventory);

        Logger.d("MainActivity", "Initial inventory query finished; enabling main UI.");
    }
}
