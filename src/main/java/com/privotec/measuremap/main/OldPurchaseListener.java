/*
 * Handles the read of the older purchase node. If a record exists, its developer payload goes into
 * private preferences. Payload, order id and timestamp are copied under the current user's uid
 * with the snapshot key as SKU, and extra maps is marked purchased. Data is then saved and the
 * extensions picker refreshed if present. With no record, it falls back to verifying the inventory
 * held by UserPurchaseListener.
 */
package com.privotec.measuremap.main;

import com.privotec.measuremap.utils.Logger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

class OldPurchaseListener implements ValueEventListener {
    final UserPurchaseListener userListener;

    OldPurchaseListener(UserPurchaseListener userListener) {
        this.userListener = userListener;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            // does exist
            String devOverload = (String) dataSnapshot.child("developerPayload").getValue();

            userListener.inventoryListener.activity.privatePrefs.edit().
                    putString("developer-payload", devOverload).commit();
            Logger.i("MainActivity", "adding OLD PURCHASE here");
            // The key is the node's last path segment, which is mmp_extra_maps for the read
            // UserPurchaseListener starts, so the copy is stored under that name.
            final String sku = dataSnapshot.getKey();
            final Map<String, Object> data = new HashMap<>();
            data.put("developerPayload", devOverload);
            data.put("orderId", dataSnapshot.child("orderId").getValue());
            data.put("timestamp", dataSnapshot.child("timestamp").getValue());
            // copy the old purchase under the current user's uid
            userListener.database.getReference().child("in_app_purchase")
                    .child(userListener.user.getUid()).child(sku).setValue(data);
            userListener.inventoryListener.activity.mExtraMapsPurchased = true;
            userListener.inventoryListener.activity.saveData();
            if (userListener.inventoryListener.activity.mMapExtensionsPicker != null)
                userListener.inventoryListener.activity.mMapExtensionsPicker.update();
        } else {
            // does not exist
            userListener.inventoryListener.activity.verifyAndSavePurchase(userListener.inventory);
        }
    }

    /**
     * A cancelled read does nothing, so no verification or purchase flag is set from here.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
