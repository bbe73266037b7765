/*
 * Stand-in for the in-app billing helper of Google Play (a billing service, not rebuilt here),
 * under the names the app calls. It answers unpaid: setup succeeds, the inventory owns nothing
 * and a purchase flow ends without a purchase. Only a test may own a product, through
 * Inventory.owned.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    /** products owned, by product id: empty unless a test puts one in */
    public static final Map<String, Purchase> owned = new HashMap<>();

    /** the purchase of a product, or null when it is not owned */
    public Purchase b(String sku) {
        return owned.get(sku);
    }
}
