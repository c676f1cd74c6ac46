// Stand-in for the photo-service client library: a signed-in user's access token.
package com.googlecode.lantevel.oauth;

import com.googlecode.lantevel.people.User;

public class OAuth {
    private OAuthToken token;
    private User user;

    public OAuthToken getToken() {
        return token;
    }

    public void setToken(OAuthToken token) {
        this.token = token;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
