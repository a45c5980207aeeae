package com.privotec.measuremap.inapppurchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privotec.measuremap.utils.Logger;

/**
 * In-app billing for the app. This build binds no billing service: setup finishes with nothing
 * owned, the inventory holds no purchase and a purchase flow fails with BILLING_UNAVAILABLE.
 * Answers come on the main thread, as from the service.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * Response codes as the Play billing API numbers them: OK and BILLING_UNAVAILABLE.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Main looper, so listeners run on the main thread whatever thread called in.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** base64PublicKey would verify the service's signed answers; none come here. */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * The listener is called later from the handler, never inside startSetup itself.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup finished, no billing service"));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A fresh, empty Inventory every time, so nothing is ever owned.
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed"), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String developerPayload) {
        // act, requestCode and developerPayload are not used; the purchase handed back is always
        // null.
        Logger.i(TAG, "purchase of " + sku + " asked; no billing service");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device"), null);
            }
        });
    }

    /** Drops the answers not yet given. */
    public void dispose() {
        // Removes every posted answer, so a listener whose answer was still pending is never
        // called.
        mHandler.removeCallbacksAndMessages(null);
    }
}
