/*
 * Handles the outcome of a purchase flow and does nothing once the activity's billing helper is
 * gone. The first matching case wins. Response code 7 enables Pro as if already bought. -1005
 * records a cancellation. Any other failure is reported and shown with its code. A success for
 * "inflikr_pro" refreshes the inventory before enabling Pro and rebuilding the drawer menu, while
 * a success for any other item does nothing.
 */
package kr.dratelio.activity;

import java.util.Arrays;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.adapter.DrawerAdapter;
import kr.dratelio.billing.util.BillingException;
import kr.dratelio.billing.util.BillingPurchase;
import kr.dratelio.billing.util.BillingResult;
import kr.dratelio.billing.util.BillingStateException;
import kr.dratelio.billing.util.OnPurchaseFinishedListener;

class PurchaseResultListener implements OnPurchaseFinishedListener {
    final InflikrActivity activity;

    PurchaseResultListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(BillingResult result, BillingPurchase info) {
        if (activity.billingHelper != null) {
            if (result.getResponse() == 7) {
                InflikrApp.showMessage(R.string.welcomePro, Level.INFO);
                InflikrApp.sendEvent("inflikr", "button", "gopro.already", null);
                InflikrApp.setPro(true);
                InflikrApp.sendEvent("inflikr", "user", "pro", null);
                DrawerAdapter.loadMainMenu(activity);
            } else if (result.getResponse() == -1005) {
                // -1005 = user cancelled the purchase
                InflikrApp.sendEvent("inflikr", "button", "gopro.cancelled", null);
            } else if (result.isFailure()) {
                InflikrApp.reportException(new RuntimeException(result.toString()));
                // The numeric response code is passed along as an argument for the message text.
                InflikrApp.showMessage(R.string.playStoreError, Level.INFO, result.getResponse());
            } else if (info.getSku().equals("inflikr_pro")) {
                // bought the premium upgrade!
                try {
                    // queryInventory runs synchronously on this callback's thread for the single
                    // Pro item. Either exception is reported, and the previous inventory is kept.
                    try {
                        activity.billingInventory = activity.billingHelper.queryInventory(true, Arrays.asList("inflikr_pro"));
                    } catch (BillingException e) {
                        InflikrApp.reportException(e);
                    }
                } catch (BillingStateException e) {
                    InflikrApp.reportException(e);
                }

                // The events, the Pro flag and the menu reload happen even if the inventory
                // refresh above failed.
                InflikrApp.sendEvent("inflikr", "button", "gopro.purchased", null);
                InflikrApp.sendEvent("inflikr", "user", "pro", null);
                InflikrApp.setPro(true);
                DrawerAdapter.loadMainMenu(activity);
                InflikrApp.showMessage(R.string.newPro, Level.INFO);
            }
        }
    }
}
