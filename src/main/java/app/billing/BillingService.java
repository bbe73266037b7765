package app.billing;

public interface BillingService {
    /**
     * Products that can be bought in the app; the names are the store's product ids.
     **/
    public enum Product {
        ads_free,
        export_gpx,
    }

    public enum Store {
        GOOGLE,
        SAMSUNG,
    }

    public interface ProductCallback {
        public void onResult(Product product, boolean result);
    }

}
