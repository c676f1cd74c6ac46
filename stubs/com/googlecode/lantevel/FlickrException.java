// Stand-in for the photo-service client library: an error answered by the service or raised by the client.
package com.googlecode.lantevel;

public class FlickrException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String errorCode;
    private final String errorMessage;

    public FlickrException(String message) {
        this(null, message);
    }

    public FlickrException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
