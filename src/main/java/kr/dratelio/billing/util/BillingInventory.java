/*
 * Holds owned purchases keyed by sku, one per sku, for lookup and presence checks.
 */
package kr.dratelio.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the store reports as owned, by sku.
 */
public class BillingInventory {
    private final Map<String, BillingPurchase> purchases = new HashMap<String, BillingPurchase>();

    /**
     * A purchase whose sku is already present replaces the earlier one.
     */
    void addPurchase(BillingPurchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
