/*
 * Passes one object from a producer thread to a waiting thread: setObject stores it and releases
 * the latch, and awaitObject waits up to one minute and returns it.
 */
package kr.dratelio.download;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;

class ResultLatch extends CountDownLatch {
    private Object result;

    public ResultLatch() {
        super(1);
    }

    final void setObject(Object p_object) {
        result = p_object;
        countDown();
    }

    final Object awaitObject() {
        try {
            // A timeout is not reported, so null comes back if nothing was set in time.
            await(1, TimeUnit.MINUTES);
            return result;
        } catch (InterruptedException e) {
            InflikrApp.sendEvent("inflikr", "error", "latchInterrupted", null);
            AppLogger.logError("InflikrDownloader", "Error in DownloadingLatch", e);
            return null;
        }
    }

    public void finish() {
        // Releases waiters without a result, so awaitObject returns null.
        countDown();
    }
}
