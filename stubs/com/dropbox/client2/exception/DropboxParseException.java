// Stand-in for the shut-down Dropbox v1 client library (com.dropbox.client2).
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {
}
