/*
 * Drives in-app purchase checks and purchases through IabHelper: checkPurchase and purchase both
 * go to dispatchPurchase, which on first use builds the helper and waits for its setup listener
 * before calling runPurchaseFlow. runPurchaseFlow queries the inventory, and InventoryListener
 * either reports ownership or, in purchase mode when the product is not owned, calls
 * launchPurchase, whose PurchaseListener matches the returned purchase against a random token.
 * storeReady is shared state read by every step. Each outcome reaches the caller's ProductCallback
 * through a Runnable posted to a Handler made in runPurchaseFlow or launchPurchase.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.track.Token;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.UUID;

public class GoogleBilling implements BillingService{
    public IabHelper helper;
    public Context context;
    /**
     * Null until the setup listener runs, then true or false; dispatchPurchase uses null to decide
     * that setup is still needed, and both flows answer false when it is false.
     */
    public volatile Boolean storeReady;
    
    private final static String TAG = "InAppPurchaseGoogle";

    /**
     * check only reports whether the product is owned; purchase also starts a purchase when it is
     * not.
     */
    public enum PurchaseMode {
        check,
        purchase,
    }

    public GoogleBilling(Context context) { 
        this.context  = context;
        storeReady = null;
    }
    
    public void purchase(Activity activity, Product product, ProductCallback callback) {
        dispatchPurchase(activity, product, callback, PurchaseMode.purchase);
    }

    /**
     * No Activity is needed here because check mode never reaches launchPurchase.
     */
    public void checkPurchase(Product product, ProductCallback callback) {
        dispatchPurchase(null, product, callback, PurchaseMode.check);
    }
    
    // sets up the store helper on first use, then runs the requested flow
    public final synchronized void dispatchPurchase(Activity activity, Product product, ProductCallback callback, PurchaseMode mode) {
        if(storeReady == null) {
            initSetup(activity, product, callback, mode);
        }
        else {
            runPurchaseFlow(activity, product, callback, mode);
        }
    }
    
    public final synchronized void initSetup(Activity activity, Product product, ProductCallback callback, PurchaseMode mode) {
        
        // encoded public key of the store listing (placeholder)
        String base64EncodedPublicKey = new Token(new long[]{0L}).value;
        helper = new IabHelper(this.context, base64EncodedPublicKey);
        // The requested flow is started from inside this listener rather than after this call, so
        // it waits until the listener is invoked with a result.
        helper.a(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void a(IabResult result) {
                if(result.b()) {
                    storeReady = true;
                    Log.d(TAG, result.a());
                } else {
                    storeReady = false;
                    Log.e(TAG, result.a());
                }
                // The flow runs even after a failed setup, so the caller still receives false
                // through the not-available branch instead of getting no answer.
                runPurchaseFlow(activity, product, callback, mode);
            }
        });
    }
    
    public final synchronized void runPurchaseFlow(Activity activity, Product product, ProductCallback callback, PurchaseMode mode) {
        // A Handler built with no Looper argument binds to the current thread's Looper, so the
        // results posted to it run on that thread.
        final Handler handler = new Handler();
        if(storeReady == true) {
            helper.a(new InventoryListener(this, product, mode, handler, callback, activity));
        }
        else {
            Log.e(TAG, "Store is not available.");
            // Posting rather than calling directly keeps the failure result on the same Handler
            // path as the other results.
            handler.post(new Runnable() { 
                @Override 
                public void run() { 
                    callback.onResult(product, false);
                } 
            });
        }
    }

    // ------------------------- InventoryListener ----------------------
    public class InventoryListener implements IabHelper.QueryInventoryFinishedListener {
        private final GoogleBilling billing;
        private final Product product;
        private final PurchaseMode mode;
        private final Handler handler;
        private final ProductCallback callback;
        private final Activity activity;

        public InventoryListener(GoogleBilling billing, Product product, PurchaseMode mode, 
                                    Handler handler, ProductCallback callback, Activity activity) {
            super();
            this.billing = billing;
            this.product = product;
            this.mode = mode;
            this.handler = handler;
            this.callback = callback;
            this.activity = activity;
        }

        /**
         * purchased stays false when result.b() does not hold, so a failed query counts as not
         * owned; in purchase mode that leads straight to launchPurchase.
         */
        @Override
        public void a(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            boolean purchased = false;
            if(result.b()) {
                Log.d(TAG, "Query inventory was successful.");
                // Product ids are the enum constant names, so ads_free looks up "ads_free", and a
                // match also needs purchasedObj.c() to equal that same name.
                Purchase purchasedObj = inventory.b(product.toString());
                purchased = (purchasedObj != null && purchasedObj.c().equals(product.toString()));
            }
            
            switch(mode) {
                case check:
                    handler.post(new FalseResultRunnable(this, purchased)); 
                    break;
                case purchase:
                    if(!purchased) {
                        billing.launchPurchase(activity, product, callback);
                    }
                    else {
                        handler.post(new TrueResultRunnable(this, purchased)); 
                    }
                    break;
            }
            
        }
        
        /**
         * Despite its name it passes on whatever result it was given, which is true in check mode
         * when the product is owned.
         */
        public class FalseResultRunnable implements Runnable { 
            boolean result;
            InventoryListener listener;
            public FalseResultRunnable(InventoryListener listener, boolean result) {
                super();
                this.listener = listener;
                this.result = result;
            }
             @Override 
             public void run() { 
                 listener.callback.onResult(listener.product, result);
             } 
         }
        
        /**
         * Only built when purchased is true, so its result is always true in the shown code.
         */
        public class TrueResultRunnable implements Runnable { 
            boolean result;
            InventoryListener listener;
            public TrueResultRunnable(InventoryListener listener, boolean result) {
                super();
                this.listener = listener;
                this.result = result;
            }
             @Override 
             public void run() { 
                 listener.callback.onResult(listener.product, result);
             } 
         }
           
    }
   
    /**
     * A fresh UUID is passed into the purchase call and kept in PurchaseListener, so the returned
     * purchase can be matched to this exact request by isValidPurchase.
     */
    public final synchronized void launchPurchase(Activity activity, Product product, ProductCallback callback) {
        final Handler handler = new Handler();
        if(storeReady == true) {
            String Token=UUID.randomUUID().toString();
            helper.a(activity, product.toString(), 10901, new PurchaseListener(this, product, Token, handler, callback), Token);
        }
        else {
            handler.post(new Runnable() { 
                @Override 
                public void run() { 
                    callback.onResult(product, false);
                } 
            });
        }
    }

    //----------------------------------------- PurchaseListener ------------------------------
    public class PurchaseListener implements IabHelper.OnIabPurchaseFinishedListener {
        private final GoogleBilling billing;
        private final Product product;
        private final Handler handler;
        private final ProductCallback callback;
        private final String token;
        
        public PurchaseListener(GoogleBilling billing, Product product, String token, Handler handler, ProductCallback callback) {
            super();
            this.billing = billing;
            this.product = product;
            this.token = token;
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void a(IabResult result, Purchase purchase) {
            boolean success = false;
            if(result.b()) {
                // success needs all four: result.b(), a non-null purchase, purchase.c() equal to
                // the product name, and purchase.a() equal to the token made in launchPurchase.
                if(purchase != null && purchase.c().equals(product.toString()) && billing.isValidPurchase(purchase, token)) {
                    success = true;
                }
            }
            handler.post(new PurchaseResultRunnable(this, success)); 
        }

        public class PurchaseResultRunnable implements Runnable { 
            boolean result;
            PurchaseListener listener;
            public PurchaseResultRunnable(PurchaseListener listener, boolean result) {
                super();
                this.listener = listener;
                this.result = result;
            }
             @Override 
             public void run() { 
                 listener.callback.onResult(listener.product, result);
             } 
         }
    }
    
    /**
     * Returns true only when both arguments are non-null and purchase.a() equals inToken; a null
     * token always gives false.
     */
    public boolean isValidPurchase(Purchase purchase, String inToken) {
        if(purchase != null && inToken != null && inToken.equals(purchase.a())) {
            return true;
        }
        else {
            return false;
        }
    }
}
