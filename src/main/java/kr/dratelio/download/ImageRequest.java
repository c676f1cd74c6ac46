/*
 * Base class for image-load handlers, pooled per owner class so views can reuse request objects.
 * obtain takes a pooled instance for the owner's class and re-initializes it, or builds a handler
 * subclass matching the owner type; recycle clears the fields and returns the instance to that
 * class's pool. Each pool is a plain LinkedList guarded by synchronizing on the owner's Class
 * object, so obtain and recycle must run in that pairing for the pool to exist.
 */
package kr.dratelio.download;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kr.dratelio.adapter.PhotoListAdapter;
import kr.dratelio.image.avatar.ActionBarHandler;
import kr.dratelio.image.avatar.CommentHandler;
import kr.dratelio.image.avatar.DefaultHandler;
import kr.dratelio.image.avatar.PhotoDetailHandler;
import kr.dratelio.image.avatar.SingleImageHandler;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.view.InflikrActionBar;
import kr.dratelio.view.InflikrCommentView;
import kr.dratelio.view.InflikrPhotoDetailView;
import kr.dratelio.view.InflikrSingleImageView;
import kr.dratelio.view.LoadResult;

public class ImageRequest {

    /**
     * Set once a timed-out load was re-queued; reset by init.
     */
    protected boolean retried;

    /** Owner of this request, its class selects the pool the request is recycled into */
    protected Object view;
    
    protected BitmapCache cache;
    /** What we need to download */
    protected ImageRequest2 task;
    /** Extra data associated with this request */
    protected Object extra;

    private static long instanceCount = 0;

    /**
     * Keyed by the owner's Class; the LinkedList values aren't thread-safe, so every poll and add
     * synchronizes on that Class object.
     */
    private static ConcurrentMap<Class, LinkedList<ImageRequest>> pools = new ConcurrentHashMap<Class, LinkedList<ImageRequest>>();
    
    /**
     * Returns a pooled request for the owner's class, or a new one if there is no pooled request
     * which may be used
     */
    public static ImageRequest obtain(Object owner, BitmapCache cache, ImageRequest2 task, Object extra) {
        LinkedList<ImageRequest> pool = null;
        
        if (pools.size() > 0) {
            synchronized (owner.getClass()) {
                if (pools.size() > 0) {
                    pool = pools.get(owner.getClass());
                }
            }
        }
        
        // putIfAbsent followed by get keeps one list per class even when two threads create it at
        // once.
        if (pool == null) {
            pools.putIfAbsent(owner.getClass(), new LinkedList<ImageRequest>());
            pool = pools.get(owner.getClass());
        }
        
        ImageRequest result = null;
        
        synchronized (owner.getClass()) {
            result = pool.poll();
        }
        
        // The first matching instanceof wins; an owner of none of the five types gets null.
        if (result == null) {
            if (owner instanceof InflikrSingleImageView) {
                result = new SingleImageHandler(owner, cache, task, extra);
            } else if (owner instanceof InflikrActionBar) {
                result = new ActionBarHandler(owner, cache, task, extra);
            } else if (owner instanceof PhotoListAdapter) {
                result = new DefaultHandler(owner, cache, task, extra);
            } else if (owner instanceof InflikrPhotoDetailView) {
                result = new PhotoDetailHandler(owner, cache, task, extra);
            } else if (owner instanceof InflikrCommentView) {
                result = new CommentHandler(owner, cache, task, extra);
            }
        } else {
            // Reuse goes through init, which also resets retried, so a recycled request starts
            // with a clean retry state.
            result.init(owner, cache, task, extra);
        }
        
        return result;
    }
    
    /**
     * This constructor leaves view null, so recycle does nothing for such a request and it never
     * enters a pool.
     */
    public ImageRequest(BitmapCache cache, ImageRequest2 task, Object extra) {
        this.extra = extra;
        this.cache = cache;
        this.task = task;
        
        instanceCount++;
    }
    
    /**
     * The first argument is stored as the owning object, not its class.
     */
    public ImageRequest(Object owner, BitmapCache cache, ImageRequest2 task, Object extra) {
        instanceCount++;

        init(owner, cache, task, extra);
    }
    
    private void init(Object owner, BitmapCache cache, ImageRequest2 task, Object extra) {
        this.extra = extra;
        this.cache = cache;
        this.task = task;
        this.view = owner;
        this.retried = false;
    }
    
    protected boolean accepts(Object obj) {
        return true;
    }
    
    protected void onResult(LoadResult result) {
        
    }
    
    public void onError(Throwable e) {
        
    }

    /**
     * Does nothing when view is null, so a second recycle call is harmless. It relies on obtain
     * having already created the pool for the owner's class; the fields are cleared before the
     * instance becomes visible in the pool.
     */
    void recycle() {
        if (view != null) {
            Object owner = view;
            
            extra = null;
            cache = null;
            task = null;
            view = null;
            
            synchronized (owner.getClass()) {
                pools.get(owner.getClass()).add(this);
            }
        }
    }
    
}
