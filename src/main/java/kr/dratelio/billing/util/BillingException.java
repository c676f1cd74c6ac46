/*
 * Checked exception for billing failures, carrying only a message.
 */
package kr.dratelio.billing.util;

public class BillingException extends Exception {
    private static final long serialVersionUID = 1L;

    public BillingException(String message) {
        super(message);
    }
}
