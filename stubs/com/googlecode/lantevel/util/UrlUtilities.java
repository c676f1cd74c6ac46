// Stand-in for the photo-service client library: builds the service's request and icon URLs.
package com.googlecode.lantevel.util;

import com.googlecode.lantevel.Parameter;
import com.googlecode.lantevel.REST;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class UrlUtilities {
    public static URL buildUrl(String host, int port, String path, List<Parameter> params) throws MalformedURLException {
        String query = REST.encodeParameters(params);
        return new URL(buildPostUrl(host, port, path) + (query.length() == 0 ? "" : "?" + query));
    }

    public static URL buildPostUrl(String host, int port, String path) throws MalformedURLException {
        String scheme = port == 443 ? "https" : "http";
        return new URL(scheme + "://" + host + (port == 80 || port == 443 ? "" : ":" + port) + path);
    }

    public static String buddyIconUrl(int iconFarm, int iconServer, String id) {
        if (iconFarm == 0 || iconServer == 0)
            return "http://www.flickr.com/buddyicons/" + id + ".jpg";
        return "http://farm" + iconFarm + ".staticflickr.com/" + iconServer + "/buddyicons/" + id + ".jpg";
    }
}
