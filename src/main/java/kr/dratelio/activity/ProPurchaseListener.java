/*
 * Handles the inventory query that follows a Pro purchase attempt. It stores the inventory on the
 * activity and asks the activity whether Pro is purchased. If so, it shows a welcome message,
 * enables Pro and reloads the drawer menu. fromButton only decides whether analytics events are
 * sent.
 */
package kr.dratelio.activity;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.adapter.DrawerAdapter;
import kr.dratelio.billing.util.BillingInventory;
import kr.dratelio.billing.util.BillingResult;
import kr.dratelio.billing.util.OnInventoryQueryListener;

class ProPurchaseListener implements OnInventoryQueryListener {
    final InflikrActivity activity;
    final boolean fromButton;

    ProPurchaseListener(InflikrActivity activity, boolean fromButton) {
        this.activity = activity;
        this.fromButton = fromButton;
    }

    @Override
    public void onQueryFinished(BillingResult result, BillingInventory inventory) {
        // The inventory is assigned before isProPurchased runs, whether or not the query's result
        // reports success.
        activity.billingInventory = inventory;
        if (activity.isProPurchased()) {
            InflikrApp.showMessage(R.string.welcomePro, Level.WARNING);

            InflikrApp.setPro(true);
            if (fromButton) {
                InflikrApp.sendEvent("inflikr", "button", "gopro.purchased", null);
                InflikrApp.sendEvent("inflikr", "user", "pro", null);
            }
            DrawerAdapter.loadMainMenu(activity);
        } else {
            if (fromButton) {
                // No purchase
                InflikrApp.sendEvent("inflikr", "button", "gopro.cancelled", null);
            }
        }
    }
}
