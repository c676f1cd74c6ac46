package kr.dratelio.billing.util;

/**
 * Unchecked: the helper was used before its setup finished.
 */
public class BillingStateException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    /**
     * Extends IllegalStateException, not BillingException, so it is not a checked exception.
     */
    public BillingStateException(String message) {
        super(message);
    }
}
