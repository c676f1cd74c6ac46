// Stand-in for the shut-down Dropbox v1 client library (com.dropbox.client2).
// An error answer: HTTP-style status code, reason phrase and message body.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public final int error;
	public final String reason;
	public final Body body;

	public DropboxServerException(int error, String reason) {
		super(error + " " + reason);
		this.error = error;
		this.reason = reason;
		this.body = new Body(reason, null);
	}

	public static class Body {
		public final String error;
		public final String userError;

		Body(String error, String userError) {
			this.error = error;
			this.userError = userError;
		}
	}
}
