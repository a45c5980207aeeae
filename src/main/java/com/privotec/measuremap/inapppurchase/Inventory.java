package com.privotec.measuremap.inapppurchase;

import java.util.HashMap;
import java.util.Map;

/** The items owned, by SKU. */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    /**
     * Null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /** Filled from the billing service's answer; with none bound here, only a test adds one. */
    public void addPurchase(Purchase p) {
        // Keyed by SKU: a second purchase of the same SKU replaces the first.
        mPurchases.put(p.getSku(), p);
    }
}
