package kr.dratelio.download;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Wraps an opened connection with a progress-tracking body stream and the status code.
 */
public class DownloadResponse {

    ProgressInputStream stream;
    int code;
    HttpURLConnection connection;


    public DownloadResponse(HttpURLConnection connection1, ImageRequest2 request) throws IOException {
        connection = connection1;
        // The stream is taken before the status code. A connection error is thrown from the
        // constructor.
        stream = new ProgressInputStream(connection.getInputStream(), request);
        code = connection.getResponseCode();
        // The return value is discarded.
        getHeader("location");
    }

    public String getHeader(String location) {
        return connection.getHeaderField(location);
    }

    public long getContentLength() {
        return connection.getContentLength();
    }

    /**
     * Marks the stream aborted so any later read fails, then closes it while ignoring close
     * errors.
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
