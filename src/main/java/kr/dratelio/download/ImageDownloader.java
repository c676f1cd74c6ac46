/*
 * Loads images and JSON for image requests, either by decoding local files or by fetching over
 * HTTP through OkHttpDownloader or from Dropbox, and runs queued requests on a thread pool. fetch
 * and loadImage share a small map from request key to a weakly held ResultLatch: a loader
 * registers a latch before loading and sets or finishes it on each exit, so a second caller for
 * the same key can pick up the result through getCachedBitmap. A 302 answer is followed by
 * recursing through loadImage back into fetch, with the request's next size or the Location
 * header. Progress and errors go to the registered DownloadListeners on the loading thread, and
 * failures are also written to the caller's ThreadLocal when one is given. start must run before
 * queued requests are processed or download is called, since it creates the executor and the
 * worker thread that drains the queue into it.
 */
package kr.dratelio.download;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.lantevel.photos.Photo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import kr.dratelio.RemoteConfig;
import kr.dratelio.InflikrApp;
import kr.dratelio.InflikrApplication;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.storage.DropboxManager;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.NamedThreadFactory;
import kr.dratelio.cache2.RejectedTaskHandler;
import kr.dratelio.view.LoadResult;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDownloader {
    
    /** Registered download listeners */
    private static Set<DownloadListener> listeners = new CopyOnWriteArraySet<DownloadListener>();
    
    /** Requests that have been downloaded */
    private static Set<ImageRequest2> downloadedItems = Collections.synchronizedSet(new HashSet<ImageRequest2>());
    
    /** Download queue */
    static LinkedBlockingQueue<ImageRequest> queue = new LinkedBlockingQueue<ImageRequest>();
    
    /** Internal executor */
    static Executor executor;
    
    /** Download manager */
    static DownloadManager downloadManager;
    
    static File downloadDir;
    
    private static BroadcastReceiver completionReceiver; 
    
    /**
     * Read only while memoryCache is built, so it has to stay declared above memoryCache: static
     * fields initialize in text order, and the map would otherwise see 0. Changing it later has no
     * effect.
     */
    private static int cacheSize = 30;
    
    /**
     * With the default weigher each entry weighs 1, so the map holds at most 30 keys and drops the
     * least recently used beyond that. Values are weak, so a latch no thread still holds can
     * vanish from under its key.
     */
    private static Map<String, WeakReference<ResultLatch>> memoryCache = new ConcurrentLinkedHashMap.Builder<String, WeakReference<ResultLatch>>().maximumWeightedCapacity(cacheSize).build();
    
    /** Passed as the error holder to bypass the memory cache and skip decoding */
    private static ThreadLocal<Throwable> skipCache = new ThreadLocal<Throwable>();
    
    /**
     * The set is copied on each change, so listeners may come and go while downloads fire events
     * on other threads.
     */
    public static void addListener(DownloadListener lis) {
        listeners.add(lis);
    }

    public static void removeListener(DownloadListener lis) {
        listeners.remove(lis);
    }
    
    /**
     * Listeners run synchronously on the loading thread over a snapshot of the set; an exception
     * from one listener stops the loop and propagates to the caller of fire*.
     */
    public static void fireStart(ImageRequest2 request) {
        for (DownloadListener lis : listeners) {
            lis.onStart(request);
        }
    }
    
    public static void fireProgress(ImageRequest2 request) {
        for (DownloadListener lis : listeners) {
            lis.onProgress(request);
        }
    }
    
    public static void fireComplete(ImageRequest2 request) {
        for (DownloadListener lis : listeners) {
            lis.onComplete(request);
        }
    }
    
    public static void fireError(ImageRequest2 request, Throwable throwable) {
        for (DownloadListener lis : listeners) {
            lis.onError(request, throwable);
        }
    }
    
    /**
     * In the shown code this is only used for a download found cancelled after decoding, while
     * fireError covers I/O, OOM and other failures.
     */
    public static void fireFailure(ImageRequest2 request, Throwable throwable) {
        for (DownloadListener lis : listeners) {
            lis.onFailure(request, throwable);
        }
    }

    /**
     * Null-safe, unlike getCachedBitmap, which calls getKey on its argument directly.
     */
    public static void evictFromCache(ImageRequest2 request) {
        if (request != null) {
            memoryCache.remove(request.getKey());
        }
    }
    
    public static Object getCachedBitmap(ImageRequest2 request) {
        WeakReference<ResultLatch> weakref = memoryCache.get(request.getKey());
        
        ResultLatch result = null;
        
        if (weakref != null) {
            result = weakref.get();
            
            // A cleared weak reference means the latch was collected; the stale key is removed so
            // the lookup reports a miss.
            if (result == null) {
                memoryCache.remove(request.getKey());
            }
        }

        // The value comes from the latch itself, so a caller can receive a result another thread
        // is still producing; a latch finished without a value yields null, which callers treat as
        // a miss.
        return result != null ? result.awaitObject() : null;
    }

    /**
     * Retrieves a bitmap, from the memory cache if present, otherwise it is downloaded
     * for http URLs or decoded from the local file
     */
    public static LoadResult loadImage(ImageRequest2 request, ThreadLocal<Throwable> error) {
        // Requests beginning with "http" go to fetch; everything else is treated as a local file
        // path. The null check comes after, so a null request reaches the NullPointerException
        // below.
        if (request != null && request.startsWith("http")) {
            return (LoadResult) fetch(request, error, LoadResult.class);
        }
        
        if (request == null) {
            throw new NullPointerException("url must not be null");
        }
        
        ResultLatch latch = null;
                
        try {
            if (error != skipCache) {
                Object image = getCachedBitmap(request);

                if (image != null) {
                    return (LoadResult) image;
                }
            }
            
            latch = new ResultLatch();

            // Original-size images are never registered, and skipCache callers neither read nor
            // write the map.
            if (request.getInitialSize() != ImageSize.Original && error != skipCache) {
                memoryCache.put(request.getKey(), new WeakReference<ResultLatch>(latch));
            }
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            
            // Decode at the screen density
            options.inDensity = (int) InflikrApp.getDensity();
            options.inJustDecodeBounds = false;
            
            // A stream that cannot be decoded still produces a LoadResult, holding a null bitmap.
            LoadResult result;
            // try-with-resources closes the file stream on every exit, including a decode that
            // throws.
            try (FileInputStream in = new FileInputStream(request.getUrl())) {
                result = new LoadResult(request, BitmapFactory.decodeStream(in, null, options), null);
            }
        
            // Publishes the result to any caller that found this latch in the map while the file
            // was being decoded.
            latch.setObject(result);
            
            return result;
        } catch (FileNotFoundException e) {
            if (latch != null) {
                latch.setObject(null);
            }
            
            if (error != null) {
                error.set(e);
            }
            
            InflikrApp.sendEvent("error", "file", e.getClass().toString(), null);
            
            AppLogger.logError("InflikrDownloader", "Error while retrieving bitmap from " + request, e);
        } catch (Throwable e) {
            if (latch != null) {
                latch.setObject(null);
            }
            
            if (error != null) {
                error.set(e);
            }
            
            InflikrApp.reportException(e);
            
            AppLogger.logError("InflikrDownloader", "Error while retrieving bitmap from " + request, e);
        } finally {
            // Runs on every exit, including the early cache-hit return, so each finished loadImage
            // removes its key from the memory map.
            evictFromCache(request);
        }
        
        // Reached only after a caught failure; the throwable is in the error holder when one was
        // passed.
        return null;
    }
    
    /**
     * Resolves the request that is finally served for the given one, without decoding the image
     */
    public static ImageRequest2 resolveOriginal(ImageRequest2 request) {
        // skipCache makes fetch stop after the HTTP status check and return a result with no
        // bitmap, so redirects are followed without decoding.
        LoadResult result = (LoadResult) fetch(request, skipCache, LoadResult.class);

        // Example: a thumbnail request answered with 302 and having a next size makes fetch call
        // loadImage on that next request, which fetches it again with skipCache; if that answers
        // 200, the returned LoadResult carries the next request, which replaces the argument here.
        // A null result, from an error status or a Photo request with no next size, keeps the
        // argument.
        if (result != null) {
            if (result.getRequest() != null) {
                request = result.getRequest();
            }
        }
        
        return request;
    }

    /**
     * Retrieves an object of the desired type, from the memory cache if present, otherwise
     * from Dropbox or by downloading it from the request's URL
     */
    @SuppressLint("NewApi")
    public static Object fetch(ImageRequest2 request, ThreadLocal<Throwable> error, Class desiredResultType) {
        ResultLatch latch = null;

        if (error != skipCache) {
            Object image = getCachedBitmap(request);

            if (image != null) {
                return image;
            }
        }

        // A latch exists on every path; a return that does not set it finishes it, here or in the
        // inner finally, so no waiter is left blocked.
        latch = new ResultLatch();

        if (request.getInitialSize() != ImageSize.Original && error != skipCache) {
            memoryCache.put(request.getKey(), new WeakReference<ResultLatch>(latch));
        }
        
        // The Dropbox result is stored and returned as is, whatever desiredResultType asks for.
        if (request.getPhoto() != null && request.getPhoto().isDropbox()) {
            final Object downloadedBitmap = DropboxManager.getInstance().loadBitmap(request);
            
            latch.setObject(downloadedBitmap);
            
            return downloadedBitmap;
        } else {
            // Used for the elapsed time stored in the LoadResult of a successful decode.
            final long startTime = System.currentTimeMillis();
        
            OkHttpDownloader downloader = OkHttpDownloader.getInstance();

            InputStream downloadedStream = null;
            
            DownloadResponse con = null;
            
            try {
                long contentLength = 0;

                con = downloader.openConnection(new URL(request.getUrl()), 5000, request);
                
                int code = con.code;
                    
                // Only 302 is followed; 301, 303, 307 and other codes fall into the non-200 branch
                // below and return null.
                if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                    if (con.getHeader("location") != null) {
                        // follow the redirect with the next size or with the given location
                        if (request.hasNext()) {
                            evictFromCache(request);
                            
                            Object result = loadImage(request.next(), error);
                            
                            latch.setObject(result);
                        
                            return result;
                        } else if ((request.getPhoto() != null)) {
                            latch.setObject(null);
                            
                            return null;
                        } else {
                            // Requests without a Photo follow the Location header, keeping the
                            // original cache key so the result is stored under the name callers
                            // will ask for.
                            ImageRequest2 newRequest = ImageRequest2.forUrl(con.getHeader("location"), request.getCacheKey());

                            Object result = loadImage(newRequest, error);
                            
                            latch.setObject(result);

                            return result;
                        }
                    } else {
                        AppLogger.logWarning("InflikrDownloader", "Error " + code + " while retrieving bitmap from " + request + ", no alternate location found.");
                        
                        latch.finish();
                        con.abort();
                        
                        return null;
                    }
                } else if (code != HttpURLConnection.HTTP_OK) {
                    AppLogger.logWarning("InflikrDownloader", "Error " + code + " while retrieving bitmap from " + request);
                    
                    latch.finish();
                    con.abort();
                    
                    return null;
                }
                
                // Cancellation is checked once the status is known and before any body is read, so
                // a cancelled request costs no download.
                if (request.isCancelled()) {
                    AppLogger.logWarning("InflikrDownloader", "Url has been cancelled");
                    
                    latch.finish();
                    con.abort();
                    
                    return null;
                }
                
                // The skipCache mode used by resolveOriginal: the connection is dropped and a
                // bitmap-less result records which request answered 200.
                if (error == skipCache) {
                    con.abort();
                    return new LoadResult(request, null, null);
                }
                
                downloadedStream = con.stream;
                
                boolean downloaded = false;
                
                LoadResult result = null;
                
                File f = null;
                
                try {
                    contentLength = con.getContentLength();
                    
                    AppLogger.logDebug("InflikrDownloader", "Bitmap size " + contentLength + " for " + request.getInitialSize() + " " + request.getUrl());

                    // Size is compared in whole kilobytes with integer division: 2,048,000 bytes
                    // gives exactly 2000 and passes, while 3,000,000 bytes gives 2929 and rejects
                    // any of the four small sizes. The returns here still go through the finally,
                    // which finishes the latch and closes the stream.
                    if ((contentLength / 1024 > 2000) && ((request.getInitialSize() == ImageSize.Thumbnail) || (request.getInitialSize() == ImageSize.Small) || (request.getInitialSize() == ImageSize.Small2) || (request.getInitialSize() == ImageSize.SmallSquare))) {
                        // the server returned a bitmap far bigger than the requested size
                        InflikrApp.sendEvent("flickr.bug", "toobig", request.getUrl(), contentLength);
                        
                        AppLogger.logDebug("InflikrDownloader", "Too big for size requested");
                        
                        return null;
                    }
                    
                    // Same check for every size except Original, at 10000 KB: 10,300,000 bytes
                    // gives 10058 and is rejected.
                    if ((contentLength / 1024 > 10000) && (request.getInitialSize() != ImageSize.Original)) {
                        // the server returned a bitmap far bigger than the requested size
                        InflikrApp.sendEvent("flickr.bug", "toobig", request.getUrl(), contentLength);

                        AppLogger.logDebug("InflikrDownloader", "Too big for size requested");
                        
                        return null;
                    }
                    
                    if (desiredResultType == JSONObject.class) {
                        try {
                            // The single-argument IOUtils.toString reads with the platform default
                            // charset. The JSON object is never put in the latch; the finally only
                            // finishes it.
                            return new JSONObject(IOUtils.toString(downloadedStream));
                        } catch (JSONException e) {
                            AppLogger.logError("InflikrDownloader", "Invalid JSON: ", e);
                            
                            return null;
                        }
                    } else if (desiredResultType == LoadResult.class) {
                        try {
                            // Kilobytes: 600,000 bytes gives 585, above 500, so subsampling
                            // applies.
                            Long kb = contentLength / 1024;
                            
                            // Set before fireStart so listeners can read the total size when the
                            // start event arrives.
                            request.setTotalSize(contentLength);

                            fireStart(request);
                            
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            
                            // Responses up to 500 KB decode at full size with default options;
                            // only larger ones use the request's sample size and the screen
                            // density.
                            if (kb > 500) {
                                o.inSampleSize = request.getSampleSize();
                            
                                o.inDensity = (int) InflikrApp.getDensity();
                            }
                            
                            Bitmap b = BitmapFactory.decodeStream(downloadedStream, null, o);

                            // A null bitmap without cancellation returns null with no listener
                            // event and no error set; with cancellation it becomes a
                            // CancelledException sent to failure listeners and the error holder.
                            if (b == null && !request.isCancelled()) {
                                return null;
                            }
                            
                            if (b == null && request.isCancelled()) {
                                evictFromCache(request);
                                
                                CancelledException cancelled = new CancelledException();
                                
                                fireFailure(request, cancelled);
                                
                                if (error != null) {
                                    error.set(cancelled);
                                }

                                con.abort();

                                AppLogger.logError("InflikrDownloader", "Download has been cancelled " + request, cancelled);
                                
                                return null;
                            }
                            
                            result = new LoadResult(request, b, System.currentTimeMillis() - startTime);
                            
                            latch.setObject(result);
                            
                            // Marks the decode as successful for the download statistics recorded
                            // in the finally block.
                            downloaded = true;
                            
                            // Fires onComplete after a successful decode.
                            fireComplete(request);
                        } catch (OutOfMemoryError e) {
                            latch.setObject(null);
                            
                            BitmapCache.clearAll();
                            
                            System.gc();
                            
                            InflikrApp.reportException(new RuntimeException("OOM with "  + InflikrApp.getMemoryStatus(), e));
                            
                            fireError(request, e);
                        }
                        
                        return result;
                    } else {
                        return null;
                    }
                } finally {
                    // clean up
                    latch.finish();
                    
                    if (f != null) {
                        f.delete();
                    }
                    
                    if (downloadedStream != null && !request.isCancelled()) {
                        downloadedStream.close();
                    }
                    
                    // Statistics are recorded only for successful bitmap decodes; the application
                    // object may be the context itself or its application context.
                    if (downloaded) {
                        if (!downloadedItems.contains(request)) {
                            downloadedItems.add(request);
                        }
                        
                        Long kb = contentLength / 1024;
                        
                        Context context = InflikrApp.getContext();
                        
                        if (context != null) {
                            if (context instanceof InflikrApplication) {
                                ((InflikrApplication) context).queueAggregatedEvent("inflikr", "http", "download.count", 1l);
                                ((InflikrApplication) context).queueAggregatedEvent("inflikr", "http", "download.KB", kb);
                            } else if (context.getApplicationContext() instanceof InflikrApplication) {
                                ((InflikrApplication) context.getApplicationContext()).queueAggregatedEvent("inflikr", "http", "download.count", 1l);
                                ((InflikrApplication) context.getApplicationContext()).queueAggregatedEvent("inflikr", "http", "download.KB", kb);
                            }
                        }
                    }
                }
            } catch (InterruptedIOException e) {
                latch.setObject(null);

                evictFromCache(request);
                
                fireError(request, e);
                
                if (error != null) {
                    error.set(e);
                }

                InflikrApp.sendEvent("error", "http", "timeout", null);
                
                AppLogger.logWarning("InflikrDownloader", "I/O interrupted while retrieving bitmap from " + request);
            } catch (IOException e) {
                latch.setObject(null);

                evictFromCache(request);
                
                fireError(request, e);
                
                if (error != null) {
                    error.set(e);
                }
                
                InflikrApp.sendEvent("error", "http", e.getClass().toString(), null);
                
                if (con != null) {
                    con.abort();
                }
                
                AppLogger.logError("InflikrDownloader", "I/O error while retrieving bitmap from " + request, e);
            } catch (IllegalStateException e) {
                latch.setObject(null);

                evictFromCache(request);

                fireError(request, e);

                if (error != null) {
                    error.set(e);
                }

                InflikrApp.sendEvent("error", "http", e.getClass().toString(), null);

                if (con != null) {
                    con.abort();
                }
                AppLogger.logWarning("InflikrDownloader", "Incorrect URL: " + request);
            } catch (Exception e) {
                latch.setObject(null);
                
                evictFromCache(request);
                
                if (error != null) {
                    error.set(e);
                }

                InflikrApp.sendEvent("error", "http", e.getClass().toString(), null);
                
                if (con != null) {
                    con.abort();
                }
                
                AppLogger.logError("InflikrDownloader", "Error while retrieving bitmap from " + request, e);
                
                fireError(request, e);
            }
        }
        
        // Reached only after one of the catch blocks, so the error holder, when given, holds the
        // cause.
        return null;
    }
    
    /**
     * Adds a request to the download queue
     */
    public static void enqueue(ImageRequest request) {
        // The queue is unbounded, so put does not wait for space; an interrupt logs the error and
        // drops the request.
        try {
            queue.put(request);
        } catch (InterruptedException e) {
            AppLogger.logError("InflikrDownloader", "Error while adding download in queue", e);
        }
    }
    
    /**
     * Starts the thread pool executing the downloads and the thread feeding it from the queue
     */
    public synchronized static void start() {
        // Synchronized and guarded on executor, so repeated calls create one pool and one worker
        // thread. Core and maximum size both equal the processor count, so the 10-second
        // keep-alive never removes a thread; up to 500 tasks wait in the deque and further ones go
        // to RejectedTaskHandler.
        if (executor == null) {
            executor = new ThreadPoolExecutor(
                        Runtime.getRuntime().availableProcessors(),
                        Runtime.getRuntime().availableProcessors(), 10, TimeUnit.SECONDS,
                        new LinkedBlockingDeque<Runnable>(500),
                        new NamedThreadFactory("dlservice"),
                        new RejectedTaskHandler("InflikrDownloader.dlservice"));
            
            new Thread(new DownloadWorker(), "inflikr-dc").start();
        }
    }

    public static void download(Context context, Photo photo) {
        // The download limit is only checked when the context is an InflikrActivity; other
        // contexts always proceed.
        if (context instanceof InflikrActivity && ((InflikrActivity) context).isDownloadLimitReached()) {
            InflikrApp.showMessage(R.string.downloadLimit, Level.INFO, RemoteConfig.getDownloadLimit());

            InflikrApp.sendEvent("inflikr", "button", "downloadLimitReached", null);

            return;
        }
        // Uses the executor created by start, so start must have run before any download.
        executor.execute(new PhotoDownloadTask(photo, context));
    }

    public static void stopListening(Context context) {
        if (completionReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
                // registered; that is ignored and the field is cleared either way.
                context.unregisterReceiver(completionReceiver);
            } catch (IllegalArgumentException ex) {}
            completionReceiver = null;
        }
    }
}
