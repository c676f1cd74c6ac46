package kr.dratelio.download;

import kr.dratelio.cache2.AppLogger;

/**
 * Takes requests from the download queue and hands them to the download executor
 */
final class DownloadWorker implements Runnable {
    
    @Override
    public void run() {
        // Runs for the life of the process; one thread moves requests from the queue to the
        // executor, so the queue holds the backlog while the executor only sees running work.
        while (true) {
            try {
                final ImageRequest request = ImageDownloader.queue.take();
                
                ImageDownloader.executor.execute(new PhotoLoadTask(this, request));
            } catch (InterruptedException e) {
                AppLogger.logError("InflikrDownloader", "Error while taking download in queue", e);
            }
        }
    }
}
