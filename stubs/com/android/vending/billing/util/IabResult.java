/*
 * Stand-in for the in-app billing helper of Google Play (a billing service, not rebuilt here),
 * under the names the app calls. It answers unpaid: setup succeeds, the inventory owns nothing
 * and a purchase flow ends without a purchase. Only a test may own a product, through
 * Inventory.owned.
 */
package com.android.vending.billing.util;

public class IabResult {
    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** the message */
    public String a() {
        return message;
    }

    /** true on success (response 0) */
    public boolean b() {
        return response == 0;
    }
}
