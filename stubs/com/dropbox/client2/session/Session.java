// Stand-in for the shut-down Dropbox v1 client library (com.dropbox.client2).
package com.dropbox.client2.session;

public interface Session {
	enum AccessType {
		DROPBOX
	}

	AccessTokenPair getAccessTokenPair();
}
