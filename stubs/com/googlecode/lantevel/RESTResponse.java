// Stand-in for the photo-service client library: an answer body, JSON or (OAuth endpoints) form-encoded.
package com.googlecode.lantevel;

import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTResponse implements Response {
    private final JSONObject data;

    public RESTResponse(String body) throws JSONException, IOException {
        body = body.trim();
        if (body.startsWith("{")) {
            data = new JSONObject(body);
        } else {
            data = new JSONObject();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    data.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isError() {
        return "fail".equals(data.optString("stat"));
    }

    public String getErrorCode() {
        return data.optString("code", null);
    }

    public String getErrorMessage() {
        return data.optString("message", null);
    }
}
