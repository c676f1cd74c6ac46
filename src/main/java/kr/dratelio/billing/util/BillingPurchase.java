package kr.dratelio.billing.util;

/**
 * An owned item and the developer payload it was bought with.
 */
public class BillingPurchase {
    private final String sku;
    private final String developerPayload;

    /**
     * Neither value is checked for null, and both are fixed once built.
     */
    public BillingPurchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
