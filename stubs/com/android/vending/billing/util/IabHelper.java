/*
 * Stand-in for the in-app billing helper of Google Play (a billing service, not rebuilt here),
 * under the names the app calls. It answers unpaid: setup succeeds, the inventory owns nothing
 * and a purchase flow ends without a purchase. Only a test may own a product, through
 * Inventory.owned.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public final Context context;
    public final String publicKey;
    public boolean disposed;

    public interface OnIabSetupFinishedListener {
        void a(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void a(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void a(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    /** starts the setup */
    public void a(OnIabSetupFinishedListener listener) {
        listener.a(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** queries the inventory of owned products */
    public void a(QueryInventoryFinishedListener listener) {
        listener.a(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    /** launches the purchase flow of sku; it ends without a purchase */
    public void a(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        listener.a(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not made."), null);
    }

    /** no purchase flow is pending, so no result is handled here */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }
}
