/*
 * Callback receiving the outcome of setting up the billing connection.
 */
package kr.dratelio.billing.util;

public interface OnSetupFinishedListener {
    void onSetupFinished(BillingResult result);
}
