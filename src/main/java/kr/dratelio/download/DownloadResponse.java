/*
 * Wraps an opened HTTP connection together with a progress-counting stream over its body, so a
 * caller can read headers, content length and status, and stop the transfer midway through abort.
 */
package kr.dratelio.download;

import java.io.IOException;
import java.net.HttpURLConnection;

public class DownloadResponse {

    ProgressInputStream stream;
    int code;
    HttpURLConnection connection;


    public DownloadResponse(HttpURLConnection connection, ImageRequest2 request) throws IOException {
        this.connection = connection;
        // Opening the body stream sends the request, so reading the status code afterwards does
        // not start a second exchange.
        stream = new ProgressInputStream(connection.getInputStream(), request);
        code = connection.getResponseCode();
        getHeader("location");
    }

    public String getHeader(String name) {
        return connection.getHeaderField(name);
    }

    public long getContentLength() {
        return connection.getContentLength();
    }

    /**
     * Marks the stream aborted before closing it, so any later read or skip throws
     * CancelledException; close errors are ignored.
     */
    public void abort() {
        if (stream != null) {
            stream.abort();
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
