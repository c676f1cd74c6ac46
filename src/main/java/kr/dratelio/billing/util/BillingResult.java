package kr.dratelio.billing.util;

/**
 * Outcome of a billing call: 0 is success, 7 means the item is already owned and -1005 means the
 * user cancelled the purchase.
 */
public class BillingResult {
    public static final int OK = 0;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int USER_CANCELLED = -1005;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    /**
     * Only 0 is success, so 7 (already owned) and -1005 (cancelled) both count as failures.
     */
    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
