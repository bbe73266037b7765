/*
 * Stand-in for the in-app billing helper of Google Play (a billing service, not rebuilt here),
 * under the names the app calls. It answers unpaid: setup succeeds, the inventory owns nothing
 * and a purchase flow ends without a purchase. Only a test may own a product, through
 * Inventory.owned.
 */
package com.android.vending.billing.util;

public class Purchase {
    public final String sku;
    public final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    /** the developer payload */
    public String a() {
        return developerPayload;
    }

    /** the product id */
    public String c() {
        return sku;
    }
}
