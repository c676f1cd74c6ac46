// Stand-in for the shut-down Dropbox v1 client library (com.dropbox.client2).
// Thrown when the session holds no access token.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("session is not linked");
	}
}
