/*
 * Processes the inventory fetched after billing setup. On success it stores the inventory on the
 * activity and checks whether the user owns the Pro item. When the pro check is enabled and the
 * item is missing, it can revoke Pro locally if remote config allows it. The drawer menu is then
 * rebuilt. billingReady is set to true whether or not the query succeeded.
 */
package kr.dratelio.activity;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.RemoteConfig;
import kr.dratelio.adapter.DrawerAdapter;
import kr.dratelio.billing.util.BillingInventory;
import kr.dratelio.billing.util.BillingPurchase;
import kr.dratelio.billing.util.BillingResult;
import kr.dratelio.billing.util.OnInventoryQueryListener;
import kr.dratelio.cache2.AppLogger;

class InventoryListener implements OnInventoryQueryListener {
    private boolean purchasedPro;
    private boolean ownsPro;
    /**
     * The setup listener is held only to reach the activity through its activity field.
     */
    final BillingSetupListener billingListener;

    InventoryListener(BillingSetupListener setupListener) {
        billingListener = setupListener;
    }

    @Override
    public void onQueryFinished(BillingResult result, BillingInventory inventory) {
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            AppLogger.logWarning("InflikrActivity", "Problem getting inventory :" + result);
            InflikrApp.sendEvent("inflikr", "inventory", result.toString(), null);
        } else {
            // We have a valid inventory stored.
            billingListener.activity.billingInventory = inventory;
            BillingPurchase proPurchase = inventory.getPurchase("inflikr_pro");
            // The null check comes first, so a missing purchase never reaches isProPurchase.
            purchasedPro = proPurchase != null && isProPurchase(proPurchase);
            // Ownership is decided by hasPurchase alone, independent of the payload check above.
            ownsPro = inventory.hasPurchase("inflikr_pro");

            if (ownsPro) {
                InflikrApp.sendEvent("inflikr", "user", "pro", null);
            } else {
                if (InflikrApp.isProCheckEnabled() && !ownsPro) {
                    InflikrApp.sendEvent("inflikr", "user", "pro.notpurchased", null);
                    // Pro is revoked only when remote config asks for it. Otherwise the missing
                    // purchase is just recorded as an event.
                    if (RemoteConfig.isRemoveInvalidPro()) {
                        // Invalidate the Pro key
                        InflikrApp.sendEvent("inflikr", "user", "pro.removed", null);
                        InflikrApp.setPro(false);
                        InflikrApp.showMessage(R.string.invalidPro, Level.INFO);
                    }
                }
            }
            DrawerAdapter.loadMainMenu(billingListener.activity);
        }
        // This is set on both paths, so billingReady does not depend on the query's success.
        billingListener.activity.billingReady = true;
    }

    private boolean isProPurchase(BillingPurchase proPurchase) {
        // Exact, case-sensitive match on the developer payload. Calling equals on the literal also
        // gives false for a null payload.
        return "Purchased from left drawer".equals(proPurchase.getDeveloperPayload());
    }
}
