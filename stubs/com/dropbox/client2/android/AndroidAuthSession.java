// Stand-in for the shut-down Dropbox v1 client library (com.dropbox.client2).
// Sign-in is a plain stand-in with no server: startAuthentication marks it started, and
// finishAuthentication links the session with a newly made token pair for the local account.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
	private AccessTokenPair accessTokenPair;
	private boolean authenticationStarted;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
		this(appKeyPair, accessType, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		authenticationStarted = true;
	}

	public boolean authenticationSuccessful() {
		// True once started, while the real SDK needs the user's approval.
		return authenticationStarted;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (!authenticationStarted) {
			throw new IllegalStateException("authentication was not started");
		}
		authenticationStarted = false;
		accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		return System.getProperty("user.name");
	}

	@Override
	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}
}
