package kr.dratelio.billing.util;

import java.util.List;
import java.util.Map;

import kr.dratelio.billing.store.BillingStore;
import kr.dratelio.cache2.ViewUtils;

/**
 * In-app billing helper: sets up the store connection, reads the owned items and runs a purchase.
 * Every answer comes from the store; listeners are called back on the main thread.
 */
public class BillingHelper {
    /**
     * Only a successful connect sets this; a later failed setup clears it again.
     */
    private boolean setupDone = false;

    public void startSetup(final OnSetupFinishedListener listener) {
        // Connects on the calling thread; only the listener call is posted to the main thread.
        final int response = BillingStore.connect();
        setupDone = response == BillingResult.OK;
        ViewUtils.getMainHandler().post(new Runnable() {
            public void run() {
                listener.onSetupFinished(new BillingResult(response, setupDone ? "Setup successful" : "Billing service unavailable"));
            }
        });
    }

    public BillingInventory queryInventory(boolean querySkuDetails, List<String> skus) throws BillingException {
        // BillingStateException is unchecked, so callers catching only BillingException will not
        // see it.
        if (!setupDone) {
            throw new BillingStateException("Billing helper is not set up");
        }
        BillingInventory inventory = new BillingInventory();
        for (Map.Entry<String, String> owned : BillingStore.getPurchases().entrySet()) {
            inventory.addPurchase(new BillingPurchase(owned.getKey(), owned.getValue()));
        }
        return inventory;
    }

    public void queryInventoryAsync(final OnInventoryQueryListener listener) throws BillingException {
        // The query runs on the calling thread, so an unfinished setup throws here and never
        // reaches the listener.
        final BillingInventory inventory = queryInventory(false, null);
        ViewUtils.getMainHandler().post(new Runnable() {
            public void run() {
                listener.onQueryFinished(new BillingResult(BillingResult.OK, "Inventory refreshed"), inventory);
            }
        });
    }

    /**
     * The result is OK with the purchase when the store took the payment, 7 when the item is
     * already owned, and -1005 when the user left the store without paying.
     */
    public void launchPurchaseFlow(final String sku, final OnPurchaseFinishedListener listener, final String developerPayload) {
        final int response = BillingStore.purchase(sku, developerPayload);
        ViewUtils.getMainHandler().post(new Runnable() {
            public void run() {
                // Only an OK response carries a BillingPurchase; any other response passes null.
                BillingPurchase purchase = response == BillingResult.OK ? new BillingPurchase(sku, developerPayload) : null;
                listener.onPurchaseFinished(new BillingResult(response, "Purchase of " + sku), purchase);
            }
        });
    }
}
