// Stand-in for the photo-service client library: a parsed answer of the service.
package com.googlecode.lantevel;

import org.json.JSONObject;

public interface Response {
    JSONObject getData();

    boolean isError();

    String getErrorCode();

    String getErrorMessage();
}
