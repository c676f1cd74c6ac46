/*
 * Handles the end of in-app billing setup and decides the next billing step. On failure it logs,
 * sends an analytics event, marks billing not ready and drops the activity's billing helper. On
 * success it marks setup as done and starts an asynchronous inventory query; the InventoryListener
 * created here later stores the inventory and sets billingReady.
 */
package kr.dratelio.activity;

import kr.dratelio.InflikrApp;
import kr.dratelio.billing.util.BillingException;
import kr.dratelio.billing.util.BillingResult;
import kr.dratelio.billing.util.OnSetupFinishedListener;
import kr.dratelio.cache2.AppLogger;

class BillingSetupListener implements OnSetupFinishedListener {
    final InflikrActivity activity;

    BillingSetupListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        try {
            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                AppLogger.logWarning("InflikrActivity", "Problem setting up In-app Billing: " + result);
                InflikrApp.sendEvent("inflikr", "billing", result.toString(), null);
                activity.billingReady = false;
                activity.billingHelper = null;
            } else {
                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                activity.billingSetupDone = true;
                try {
                    // The helper may already be null here. In that case no query starts, no
                    // InventoryListener is created, and billingReady is left as it was.
                    if (activity.billingHelper != null) {
                        activity.billingHelper.queryInventoryAsync(new InventoryListener(this));
                    }
                } catch (BillingException e) {
                    InflikrApp.reportException(e);
                }
            }
        } catch (Exception e) {
            // Any other exception from reading the result or touching the activity is reported
            // instead of propagating out of the billing callback.
            InflikrApp.reportException(e);
        }
    }
}
