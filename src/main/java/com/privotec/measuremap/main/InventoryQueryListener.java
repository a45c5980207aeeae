/*
 * Handles the finished in-app inventory query. It stops if the helper is gone or the query failed.
 * Otherwise, when a username and signed-in user exist, it starts a one-time Firebase read of the
 * extra-maps purchase under the user's uid, handled by UserPurchaseListener. verifyAndSavePurchase
 * then runs on the inventory in every successful case, without waiting for that read.
 */
package com.privotec.measuremap.main;

import com.google.firebase.database.FirebaseDatabase;
import com.privotec.measuremap.BuildConfig;
import com.privotec.measuremap.inapppurchase.IabHelper;
import com.privotec.measuremap.inapppurchase.IabResult;
import com.privotec.measuremap.inapppurchase.Inventory;
import com.privotec.measuremap.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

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

        if (null != activity.app.mUsername && activity.app.firebaseUser != null) {
            // a purchase recorded in the cloud under this user (UserPurchaseListener, then the old node)
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            // The username's UTF-8 bytes become a name-based UUID string, so the same name gives
            // the same key each time; it is carried along to look up the older purchase node.
            String userHash = UUID.nameUUIDFromBytes(activity.app.mUsername.getBytes(StandardCharsets.UTF_8)).toString();
            db.getReference().child("in_app_purchase").child(activity.app.firebaseUser.getUid()).child(BuildConfig.SKU_EXTRA_MAPS)
                    .addListenerForSingleValueEvent(new UserPurchaseListener(this, db, userHash, activity.app.firebaseUser, inventory));
        }
        activity.verifyAndSavePurchase(inventory);

        Logger.d("MainActivity", "Initial inventory query finished; enabling main UI.");
    }
}
