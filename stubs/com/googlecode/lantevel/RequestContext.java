// Stand-in for the photo-service client library: the per-thread sign-in used to sign requests.
package com.googlecode.lantevel;

import com.googlecode.lantevel.oauth.OAuth;

public class RequestContext {
    private static final ThreadLocal<RequestContext> contexts = new ThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private OAuth oauth;

    public static RequestContext getRequestContext() {
        return contexts.get();
    }

    public OAuth getOAuth() {
        return oauth;
    }

    public void setOAuth(OAuth oauth) {
        this.oauth = oauth;
    }
}
