// Stand-in for the photo-service client library: the transport base the app's InflikrRest extends.
package com.googlecode.lantevel;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public abstract class REST {
    private static RequestTracker requestTracker;
    private String host = "api.flickr.com";
    private int port = 80;

    public REST() throws ParserConfigurationException {
    }

    public static void setRequestTracker(RequestTracker tracker) {
        requestTracker = tracker;
    }

    public static RequestTracker getRequestTracker() {
        return requestTracker;
    }

    public static String encodeParameters(List<Parameter> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Parameter p : params) {
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(p.getName()).append('=').append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    protected void track(List<Parameter> params, String request) {
        if (requestTracker != null)
            requestTracker.onSend(request, encodeParameters(params));
    }

    protected abstract Response sendUpload(String baseUrl, List<Parameter> params) throws FlickrException, IOException, JSONException;

    public abstract Response get(String path, List<Parameter> params) throws FlickrException, IOException, JSONException;

    public abstract Response post(String path, List<Parameter> params) throws FlickrException, IOException, JSONException;
}
