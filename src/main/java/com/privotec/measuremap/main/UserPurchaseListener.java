/*
 * Handles the read of the extra-maps purchase under the user's uid. If it exists, the payload goes
 * into private preferences, extra maps is marked purchased, data is saved and the extensions
 * picker, if present, is refreshed. Otherwise a second one-time read is made of the older node
 * keyed by the username hash. OldPurchaseListener handles that read and reaches back through this
 * listener for the database, user, inventory and activity.
 */
package com.privotec.measuremap.main;

import com.privotec.measuremap.inapppurchase.Inventory;
import com.privotec.measuremap.utils.Logger;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

class UserPurchaseListener implements ValueEventListener {
    /**
     * These fields are carried so OldPurchaseListener can reach the activity, database, current
     * user, username hash and inventory.
     */
    final InventoryQueryListener inventoryListener;
    final FirebaseDatabase database;
    final String userHash;
    final FirebaseUser user;
    final Inventory inventory;

    UserPurchaseListener(InventoryQueryListener inventoryListener, FirebaseDatabase database,
                         String userHash, FirebaseUser user, Inventory inventory) {
        this.inventoryListener = inventoryListener;
        this.database = database;
        this.userHash = userHash;
        this.user = user;
        this.inventory = inventory;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            Logger.i("MainActivity", "NEW purchase found here...");
            String devOverload = (String) dataSnapshot.child("developerPayload").getValue();
            // commit writes the preference synchronously before the purchased flag is set and data
            // saved.
            inventoryListener.activity.privatePrefs.edit().putString("developer-payload", devOverload).commit();
            inventoryListener.activity.mExtraMapsPurchased = true;
            inventoryListener.activity.saveData();
            if (inventoryListener.activity.mMapExtensionsPicker != null)
                inventoryListener.activity.mMapExtensionsPicker.update();
        } else {
            // the purchase is not in the new firebase node, so check old node 'mmp_extra_maps'
            database.getReference().child("in_app_purchase").child(userHash).child("mmp_extra_maps")
                    .addListenerForSingleValueEvent(new OldPurchaseListener(this));
        }
    }

    /**
     * A cancelled read does nothing, and the older node is not checked.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
