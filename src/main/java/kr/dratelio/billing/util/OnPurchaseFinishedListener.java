/*
 * Callback receiving a purchase flow's result and its purchase details.
 */
package kr.dratelio.billing.util;

public interface OnPurchaseFinishedListener {
    void onPurchaseFinished(BillingResult result, BillingPurchase info);
}
