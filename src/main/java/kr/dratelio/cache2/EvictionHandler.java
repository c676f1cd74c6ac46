/*
 * Listener on a BitmapCache's strong LRU map: each evicted entry is wrapped in a SoftReference and
 * put into that cache's soft map.
 */
package kr.dratelio.cache2;

import com.googlecode.concurrentlinkedhashmap.EvictionListener;

import java.lang.ref.SoftReference;

import kr.dratelio.view.LoadResult;

class EvictionHandler implements EvictionListener {

    final BitmapCache bitmapCache;
    
    EvictionHandler(BitmapCache bitmapCache) {
        this.bitmapCache=bitmapCache;
    }
    
    @Override
    public void onEviction(Object key, Object value) {
        reinsert((String) key, (LoadResult) value);
    }

    public void reinsert(String key, LoadResult value) {
        bitmapCache.softCache.put(key, new SoftReference<LoadResult>(value));
    }
}
