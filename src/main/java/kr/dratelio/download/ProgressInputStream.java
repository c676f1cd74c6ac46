/*
 * Wraps a response body so each read and skip first checks whether the request was cancelled or
 * the stream aborted, throwing CancelledException if so. Otherwise it counts bytes against the
 * request and the global total and fires a progress event after each array read. Only an abort
 * fires a failure event; a cancel just throws.
 */
package kr.dratelio.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import kr.dratelio.cache2.AppLogger;

class ProgressInputStream extends FilterInputStream {


    /**
     * Set through abort and never cleared, so every later read or skip fails.
     */
    private boolean aborted = false;
    private ImageRequest2 request;

    public ProgressInputStream(InputStream wrappedStream, ImageRequest2 p_request) {
        super(wrappedStream);
        request = p_request;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // Check if cancelled
        if (request.isCancelled() || aborted) {
            CancelledException cancelledException = new CancelledException();
            if (aborted) {
                AppLogger.logDebug("InflikrOkHttpDownloader", "Request aborted");
                ImageDownloader.fireFailure(request, cancelledException);
            } else {
                AppLogger.logDebug("InflikrOkHttpDownloader", "Request cancelled");
            }
            throw cancelledException;
        }
        // Do actual read and report progress
        int read = super.read(buffer, byteOffset, byteCount);
        // End of stream (-1) adds nothing to the counters.
        if (read > 0) {
            request.addBytesRead(read);
            OkHttpDownloader.totalBytesRead += read;
        }
        // Fires even at end of stream, so listeners get a last update.
        ImageDownloader.fireProgress(request);
        return read;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Check if cancelled
        if (request.isCancelled() || aborted) {
            CancelledException cancelledException = new CancelledException();
            if (aborted) {
                AppLogger.logDebug("InflikrOkHttpDownloader", "Request aborted");
                ImageDownloader.fireFailure(request, cancelledException);
            } else {
                AppLogger.logDebug("InflikrOkHttpDownloader", "Request cancelled");
            }
            throw cancelledException;
        }
        // Skip through the wrapped stream
        long skipped = 0;
        while (skipped < byteCount) {
            // Skipped bytes are not added to bytesRead or the global total.
            long block = in.skip(byteCount - skipped);
            // Nothing skipped: read a single byte to move on or detect the end of the stream
            if (block == 0) {
                // FilterInputStream's single-byte read goes straight to the wrapped stream, so
                // this byte is neither counted nor reported.
                int bite = read();
                if (bite >= 0) {
                    block = 1;
                } else {
                    // At end of stream the count so far is returned: skip(10) with in.skip giving
                    // 4, then 0 with no byte left, returns 4.
                    return skipped;
                }
            }
            // With in.skip giving 4, then 0 plus one byte read, then 5, skip(10) totals 10 and
            // leaves the loop.
            skipped += block;
        }
        return skipped;
    }

    public void abort() {
        aborted = true;
    }
}
