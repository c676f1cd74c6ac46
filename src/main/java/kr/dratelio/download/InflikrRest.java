/*
 * Adapts the REST base client so GET and POST calls go through the shared OkHttpDownloader, with a
 * 60000 ms timeout, and wrap the returned text in a RESTResponse. Each call first passes its
 * parameters and the URL to track. sendUpload returns null without sending anything.
 */
package kr.dratelio.download;

import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.Parameter;
import com.googlecode.lantevel.REST;
import com.googlecode.lantevel.RESTResponse;
import com.googlecode.lantevel.Response;
import com.googlecode.lantevel.util.UrlUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class InflikrRest extends REST {

    public InflikrRest() throws ParserConfigurationException {
        super();
    }

    @Override
    protected Response sendUpload(String baseUrl, List<Parameter> postParams) {
        return null;
    }

    @Override
    public Response get(String method, List<Parameter> parameters) throws FlickrException, IOException, JSONException {

        // Ask for plain JSON
        parameters.add(new Parameter("nojsoncallback", "1"));
        // These are added to the caller's own list, which then also holds them after the call.
        parameters.add(new Parameter("format", "json"));

        URL url = UrlUtilities.buildUrl(this.getHost(), this.getPort(), method, parameters);
        track(parameters, url.toString());
        // A 401 reply arrives here as a FlickrException thrown by checkResponse.
        String response = OkHttpDownloader.getInstance().get(url, 60000);

        return new RESTResponse(response);
    }

    @Override
    public Response post(String method, List<Parameter> parameters) throws FlickrException, IOException, JSONException {
        URL url = UrlUtilities.buildPostUrl(this.getHost(), this.getPort(), method);
        // Parameters travel encoded in the request body rather than in the URL.
        String postParam = REST.encodeParameters(parameters);
        track(parameters, url.toString() + " postParam=" + postParam);
        String response = OkHttpDownloader.getInstance().post(url, postParam, 60000);
        return new RESTResponse(response);
    }
}
