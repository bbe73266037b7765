/*
 * Lazily creates one shared BillingService, a GoogleBilling only when the app_store string
 * resource matches GOOGLE ignoring case, and otherwise returns null; the method is synchronized so
 * concurrent first calls build a single instance.
 */
package app.billing;

import android.content.Context;

import com.dorrilin.trackmylocations.R;

public class BillingProvider {
    public static BillingService instance;
    public synchronized static BillingService getInstance(Context context) {
        if(instance == null) {
            String store = context.getString(R.string.app_store);
            if(store.equalsIgnoreCase(BillingService.Store.GOOGLE.toString())) {
                instance = new GoogleBilling(context);
            }
        }
        return instance;
    }
}
