/*
 * Holds one owned in-app item as an unchanging value: its SKU, the developer payload given at
 * purchase time, and the order id. The main screen compares that payload with its stored copy.
 */
package com.privotec.measuremap.inapppurchase;

/** One owned item as the billing service reports it. */
public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOrderId;

    public Purchase(String sku, String developerPayload, String orderId) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
