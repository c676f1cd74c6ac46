// Stand-in for the app store's in-app billing service (the store app the real build talks to).
// It answers "unpaid": the connection succeeds (unless a test makes it fail), nothing is owned, and a purchase never goes
// through (it ends as cancelled by the user, or "already owned" for an owned item). Only a
// test's own call to setOwnedForTest marks an item as owned.
package kr.dratelio.billing.store;

import java.util.HashMap;
import java.util.Map;

public class BillingStore {
    private static final Map<String, String> owned = new HashMap<String, String>();
    private static int connection = 0;

    /** Opens the billing connection; 0 means it is available. */
    public static int connect() {
        return connection;
    }

    /** Owned skus with the developer payload each was bought with. */
    public static synchronized Map<String, String> getPurchases() {
        return new HashMap<String, String>(owned);
    }

    /** No payment can be made here: 7 if the sku is already owned, otherwise -1005 (cancelled). */
    public static synchronized int purchase(String sku, String developerPayload) {
        return owned.containsKey(sku) ? 7 : -1005;
    }

    /** TEST ONLY: marks the sku as owned, as if it had been bought with this payload. */
    public static synchronized void setOwnedForTest(String sku, String developerPayload) {
        owned.put(sku, developerPayload);
    }

    /** TEST ONLY: the answer connect gives from now on (3: billing unavailable on this device). */
    public static synchronized void setConnectionForTest(int response) {
        connection = response;
    }

    /** TEST ONLY: forgets every owned sku. */
    public static synchronized void clearOwnedForTest() {
        owned.clear();
    }
}
