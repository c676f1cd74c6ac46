/*
 * Performs HTTP traffic over one OkHttpClient: text GET and POST for the REST layer, JSON fetches,
 * raw uploads, and opened connections for image downloads. Bodies are read through
 * ProgressInputStream so progress counting and cancellation apply. get, post and fetchJson fire
 * start, then complete or error events on ImageDownloader for a request that is either passed in
 * or built from the URL. Byte totals live in static counters shared by every request.
 */
package kr.dratelio.download;

import com.googlecode.lantevel.FlickrException;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.crashreport.client.ErrorReporter;
import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;

public class OkHttpDownloader {
    /**
     * Increased by ProgressInputStream on every positive read, across all requests.
     */
    static long totalBytesRead = 0L;
    /**
     * Counts body bytes written by upload.
     */
    private static long totalBytesUploaded = 0L;
    private OkHttpClient client;

    OkHttpDownloader () {
        client = new OkHttpClient();
        // Redirects that switch between HTTP and HTTPS are not followed, so such a reply reaches
        // the caller as is.
        client.setFollowProtocolRedirects(false);
    }

    public static OkHttpDownloader getInstance() {
        return DownloaderHolder.downloader;
    }

    /**
     * Sends body as a form-encoded POST body and returns the response body as a string. A 401
     * response becomes a FlickrException.
     */
    public String post(URL url, String body, int timeout) throws FlickrException, IOException {
        ProgressInputStream inputStream = null;
        // The URL serves as both fetched URL and cache key, so events for this call are identified
        // by the URL.
        ImageRequest2 request = ImageRequest2.forUrl(url.toString(), url.toString());
        // Encoded with the platform default charset; Content-Length is set from this byte count,
        // so both must come from the same array.
        byte[] urlParameters = body.getBytes();
        OutputStream out = null;
        // Start and end events are fired with a request built from the URL. A successful call ends
        // in fireComplete, a failed one in fireError.
        ImageDownloader.fireStart(request);
        HttpURLConnection connection = client.open(url);
        try {
            connection.setRequestMethod("POST");
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.length));
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.addRequestProperty("Cache-Control", "no-cache,max-age=0");
            connection.addRequestProperty("Pragma", "no-cache");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Request properties must be set before this call, since the connection cannot change
            // them once the request is under way.
            out = connection.getOutputStream ();
            out.write(urlParameters);
            out.close ();
            connection.connect();
            // A 401 turns into an exception here, before any body is read.
            checkResponse(connection);
            inputStream = new ProgressInputStream(connection.getInputStream(), request);
            String response = IOUtils.toString(inputStream);
            ImageDownloader.fireComplete(request);
            return response;
        } catch (IOException | FlickrException e) {
            ImageDownloader.fireError(request, e);
            throw e;
        } finally {
            // Closing here also covers a failure between opening the output stream and its close
            // above.
            if (out != null) {
                out.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public void checkResponse(HttpURLConnection connection) throws FlickrException, IOException {
        int status = connection.getResponseCode();
        AppLogger.logDebug("InflikrOkHttpDownloader", "HTTP code is " + status);
        // Only 401 is treated as an error here; every other status passes this check.
        if (status == 401) {
            throw new FlickrException("98", "oauth_problem=token_used");
        }
    }

    /**
     * Returns without calling connect; the DownloadResponse constructor opens the body stream,
     * which sends the request, and the caller ends it through abort.
     */
    public DownloadResponse openConnection(URL url, int timeout, ImageRequest2 request) throws IOException {
        HttpURLConnection connection = client.open(url);
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);
        return new DownloadResponse(connection, request);
    }

    public String get(URL url, int timeout) throws FlickrException, IOException {
        ImageRequest2 request = ImageRequest2.forUrl(url.toString(), url.toString());
        InputStream inputStream = null;
        ImageDownloader.fireStart(request);
        HttpURLConnection connection = client.open(url);
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);
        try {
            connection.connect();
            checkResponse(connection);
            inputStream = new ProgressInputStream(connection.getInputStream(), request);
            // IOUtils.toString decodes the whole body into memory with the platform default
            // charset.
            String response = IOUtils.toString(inputStream);
            ImageDownloader.fireComplete(request);
            return response;
        } catch (IOException | FlickrException e) {
            ImageDownloader.fireError(request, e);
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    // Close failures are logged rather than thrown, so they cannot replace the
                    // result or the original exception.
                    inputStream.close();
                } catch (IOException e) {
                    InflikrApp.logException(e);
                }
            }
        }
    }

    /**
     * Returns the parsed object, or null when the body does not start with "{" or a step fails; a
     * failure is stored in p_error and fires an error event, while a body that is not an object
     * fires neither complete nor error.
     */
    public JSONObject fetchJson(ImageRequest2 task, ThreadLocal<Throwable> p_error) {
        JSONObject result = null;
        try {

            ImageDownloader.fireStart(task);

            URL url = new URL(task.getUrl());
            HttpURLConnection conn = client.open(url);
            // Fixed 5-second timeouts, independent of any caller setting.
            conn.setReadTimeout(5000); // milliseconds
            conn.setConnectTimeout(5000); // milliseconds
            InputStream is = null;

            try {

                is = new ProgressInputStream(conn.getInputStream(), task);
                String json = IOUtils.toString(is);
                // An empty body or a JSON array is skipped here, leaving the result null.
                if (json.startsWith("{")) {
                    try {
                        // Shortened copy of the payload for crash reports
                        String data = json;
                        if (data != null) {
                            // Keeps 299 characters plus "...": a 1000-character body becomes 302
                            // characters.
                            if (data.length() > 300) {
                                data = data.substring(0, 299) + "...";
                            }
                        } else {
                            data = "null";
                        }
                        ErrorReporter.setString("data", data);
                    } catch (Exception e) {
                        InflikrApp.logException(e);
                    }
                    result = new JSONObject(json);
                    try {
                        // Cleared only after parsing succeeds; a JSONException skips this line,
                        // leaving the payload set for the crash report.
                        ErrorReporter.setString("data", null);
                    } catch (Exception e) {
                        InflikrApp.logException(e);
                    }
                    ImageDownloader.fireComplete(task);
                }
            } catch (JSONException e) {
                InflikrApp.logException(e);
                p_error.set(e);
                ImageDownloader.fireError(task, e);
            } catch (IOException ie) {
                InflikrApp.logException(ie);
                p_error.set(ie);
                ImageDownloader.fireError(task, ie);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e2) {
                    InflikrApp.logException(e2);
                }
            }
        } catch (MalformedURLException e) {
            InflikrApp.logException(e);
            p_error.set(e);
            ImageDownloader.fireError(task, e);
        }
        return result;
    }

    /**
     * Writes the bytes as a POST body and returns the HTTP status code without reading the
     * response body.
     */
    public int upload(String p_url, byte[] bytes) throws IOException {
        URL url = new URL(p_url);
        HttpURLConnection conn = client.open(url);
        OutputStream os = null;
        InputStream is = null;
        try {
            conn.setRequestMethod("POST");
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            os = conn.getOutputStream();
            os.write(bytes);
            os.close();
            // Counted only once the write has completed without an exception.
            totalBytesUploaded += bytes.length;
            return conn.getResponseCode();
        } finally {
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }
}
