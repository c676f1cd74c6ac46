/*
 * Callback receiving an inventory query's result and the inventory it read.
 */
package kr.dratelio.billing.util;

public interface OnInventoryQueryListener {
    void onQueryFinished(BillingResult result, BillingInventory inventory);
}
