// Stand-in for the shut-down Dropbox v1 client library (com.dropbox.client2).
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {
	public DropboxIOException(IOException cause) {
		super(cause);
	}
}
