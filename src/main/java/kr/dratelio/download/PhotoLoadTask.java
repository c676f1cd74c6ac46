/*
 * Runs one queued image load on a worker thread. A cached result is delivered straight away;
 * otherwise the image is downloaded, cached and passed to onResult. A timeout failure is re-queued
 * once through the retried flag, and any other failure goes to onError. When the run ends the
 * request is recycled unless it was re-queued.
 */
package kr.dratelio.download;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import kr.dratelio.InflikrApp;
import kr.dratelio.view.LoadResult;

import org.apache.http.conn.ConnectTimeoutException;

class PhotoLoadTask implements Runnable {

    final ImageRequest request;
    final DownloadWorker owner;

    PhotoLoadTask(DownloadWorker worker, ImageRequest request) {
        owner = worker;
        this.request = request;
    }

    @Override
    public void run() {
        boolean requeued = false;
        try {
            // The request is dropped without any callback when accepts rejects its extra data or
            // the cache skips the key. It is still recycled.
            if (request.accepts(request.extra)) {
                if (!request.cache.isMissing(request.task.getCacheKey())) {
                    LoadResult result = request.cache.get(request.task.getCacheKey(), true, true);
                    if (result == null) {
                        ThreadLocal<Throwable> error = new ThreadLocal<>();
                        // loadImage reports its failure cause through the ThreadLocal; it is read
                        // on this same thread, so it works as a plain out-parameter.
                        result = ImageDownloader.loadImage(request.task, error);
                        try {
                            if (result != null) {
                                // The result is cached before onResult runs.
                                request.cache.put(request.task.getCacheKey(), result);
                                request.onResult(result);
                            } else {
                                // Timeouts get one more try
                                if (!request.retried && (error.get() instanceof InterruptedIOException
                                        || error.get() instanceof ConnectTimeoutException
                                        || error.get() instanceof SocketTimeoutException)) {
                                    // The flag is set before enqueueing, so a second timeout on
                                    // the retry reaches onError instead of looping.
                                    request.retried = true;
                                    requeued = true;
                                    ImageDownloader.enqueue(request);
                                } else {
                                    request.onError(error.get());
                                }
                            }
                        } finally {
                            // Runs after a success, a re-queue and an error alike.
                            ImageDownloader.evictFromCache(request.task);
                        }
                    } else {
                        // A cache hit is delivered without any network access.
                        request.onResult(result);
                    }
                }
            }
        } catch (Exception e) {
            try {
                // A failure while sending the event is ignored so the exception is still logged.
                InflikrApp.sendEvent("error", request.getClass().toString(), e.toString(), 1L);
            } catch (Exception ignored) {}
            InflikrApp.logException(e);
        } finally {
            // A re-queued request is recycled after its retry. This object is built again for
            // every run and never reused.
            if (!requeued)
                request.recycle();
        }
    }
}
