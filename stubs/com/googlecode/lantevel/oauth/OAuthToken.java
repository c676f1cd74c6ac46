// Stand-in for the photo-service client library: an OAuth token and its secret.
package com.googlecode.lantevel.oauth;

public class OAuthToken {
    private final String oauthToken;
    private final String oauthTokenSecret;

    public OAuthToken(String oauthToken, String oauthTokenSecret) {
        this.oauthToken = oauthToken;
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public String getOauthTokenSecret() {
        return oauthTokenSecret;
    }
}
