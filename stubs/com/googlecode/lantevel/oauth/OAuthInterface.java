// Stand-in for the photo-service client library: OAuth 1.0a sign-in and HMAC-SHA1 request signing.
package com.googlecode.lantevel.oauth;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.Parameter;
import com.googlecode.lantevel.REST;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.util.UrlUtilities;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthInterface {
    public static final String REQUEST_TOKEN = "/services/oauth/request_token";
    public static final String AUTHORIZE = "/services/oauth/authorize";
    public static final String ACCESS_TOKEN = "/services/oauth/access_token";
    private static final SecureRandom random = new SecureRandom();
    private final Flickr flickr;

    public OAuthInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    public OAuthToken getRequestToken(String callbackUrl) throws FlickrException, IOException, JSONException {
        List<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("oauth_callback", callbackUrl));
        sign(false, REQUEST_TOKEN, params, null);
        JSONObject res = flickr.send(false, REQUEST_TOKEN, params);
        return new OAuthToken(res.getString("oauth_token"), res.getString("oauth_token_secret"));
    }

    /** The page where the user allows access; perms is "read", "write" or "delete". */
    public URL buildAuthenticationUrl(String perms, OAuthToken requestToken) throws IOException {
        REST rest = flickr.getTransport();
        return UrlUtilities.buildUrl(rest.getHost(), rest.getPort(), AUTHORIZE,
                Arrays.asList(new Parameter("oauth_token", requestToken.getOauthToken()), new Parameter("perms", perms)));
    }

    public OAuth getAccessToken(String requestToken, String requestTokenSecret, String verifier) throws FlickrException, IOException, JSONException {
        List<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("oauth_verifier", verifier));
        sign(false, ACCESS_TOKEN, params, new OAuthToken(requestToken, requestTokenSecret));
        JSONObject res = flickr.send(false, ACCESS_TOKEN, params);
        OAuth oauth = new OAuth();
        oauth.setToken(new OAuthToken(res.getString("oauth_token"), res.getString("oauth_token_secret")));
        oauth.setUser(User.getUser(res.getString("user_nsid")).update(res));
        return oauth;
    }

    /**
     * Adds the oauth_* parameters and oauth_signature. The base string is
     * METHOD&enc(url)&enc(sorted "enc(name)=enc(value)" joined by "&"); a GET also covers the
     * format=json and nojsoncallback=1 that the transport appends. Key: enc(secret)&enc(tokenSecret).
     */
    public void sign(boolean post, String path, List<Parameter> params, OAuthToken token) throws IOException {
        params.add(new Parameter("oauth_consumer_key", flickr.getApiKey()));
        params.add(new Parameter("oauth_nonce", Long.toHexString(random.nextLong())));
        params.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
        params.add(new Parameter("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L)));
        params.add(new Parameter("oauth_version", "1.0"));
        if (token != null)
            params.add(new Parameter("oauth_token", token.getOauthToken()));
        List<String> pairs = new ArrayList<String>();
        for (Parameter p : params)
            pairs.add(encode(p.getName()) + "=" + encode(String.valueOf(p.getValue())));
        if (!post) {
            pairs.add("format=json");
            pairs.add("nojsoncallback=1");
        }
        Collections.sort(pairs);
        REST rest = flickr.getTransport();
        String base = (post ? "POST" : "GET") + "&" + encode(UrlUtilities.buildPostUrl(rest.getHost(), rest.getPort(), path).toString())
                + "&" + encode(String.join("&", pairs));
        String key = encode(flickr.getSharedSecret()) + "&" + encode(token == null ? "" : token.getOauthTokenSecret());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            params.add(new Parameter("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")))));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
