/*
 * Keeps decoded bitmaps in two memory tiers keyed by string, optionally backed by DiskCache files.
 * A bounded LRU map holds strong references, and entries it evicts are handed by EvictionHandler
 * to a second map of soft references, twice as large, which the garbage collector may empty.
 * Lookups try the strong map, then the soft map, then, when asked, the disk file list, decoding a
 * found file into the strong map. Each lookup restarts a 60-second CacheClearer on the main
 * handler, and every instance registers itself by name for clearAll.
 */
package kr.dratelio.cache2;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import kr.dratelio.InflikrApp;
import kr.dratelio.view.LoadResult;

public class BitmapCache {

    //master instance map
    private static Map<String, BitmapCache> instances = new HashMap<String, BitmapCache>();
    
    private static final LoadResult missingMarker=new LoadResult(null, null, null); //returned when a file is on disk but not decoded
    
    private final ConcurrentMap<String, LoadResult> strongCache;
    final ConcurrentLinkedHashMap<String, SoftReference<LoadResult>> softCache;
    private int maxSize; 
    private boolean diskEnabled;
    private String cacheName;

    /**
     * The requested size shrinks on small devices: size 20 with a memory class of 48 becomes 1,
     * and before Jelly Bean 1/2 rounds down to 0, which makes put and every lookup return at once.
     */
    public BitmapCache(int size, boolean diskEnabled, String cacheName) {
        maxSize = size;
        if (InflikrApp.getContext() != null) {
            //low memory device?
            ActivityManager am = ((ActivityManager) InflikrApp.getContext().getSystemService(Context.ACTIVITY_SERVICE));
            float memClass = am.getMemoryClass();
            if (memClass < 64.0f) //less than 64mb allotted memory
                maxSize = 1;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) //halve cache on older OS versions
            maxSize = maxSize / 2;
        this.diskEnabled = diskEnabled;
        this.cacheName = cacheName;
        strongCache = new ConcurrentLinkedHashMap.Builder<String, LoadResult>().maximumWeightedCapacity(maxSize).listener(new EvictionHandler(this)).build();
        // With no weigher set, both capacities count entries, so the soft map holds up to twice
        // the strong map's limit.
        softCache = new ConcurrentLinkedHashMap.Builder<String, SoftReference<LoadResult>>().maximumWeightedCapacity(maxSize * 2).
                build();
        instances.put(cacheName, this);
    }

    /**
     * Stores only while the app is active, and with disk enabled also writes the file on the
     * calling thread; DiskCache.store skips keys already listed on disk.
     */
    public void put(String key, LoadResult bitmap) {
        if (maxSize == 0)
            return;
        if (bitmap.getSource() != null && !bitmap.getSource().isCacheable())
            return;
        if (key == null || bitmap == null || bitmap.getBitmap() == null)
            return;
        if (InflikrApp.isActive()) {
            strongCache.put(key, bitmap);
            if (diskEnabled)
                DiskCache.getInstance().store(key, bitmap);
        }
    }

    /**
     * Moves a strongly held key to the most recent end of the LRU by removing and re-inserting it;
     * first, a map grown past four times maxSize, e.g. above 40 entries for maxSize 10, is
     * emptied.
     */
    public void refresh(String key) {
        if (strongCache.size() > maxSize * 4) {
            synchronized (strongCache) {
                strongCache.clear();
            }
        }
        LoadResult bitmap = strongCache.get(key);
        if (bitmap != null) {
            try {
                strongCache.remove(key);
                strongCache.put(key, bitmap);
            } catch (java.lang.NullPointerException e) {
                //bug in ConcurrentLinkedHashMap
            }
        }
    }
    
    /**
     * checkDisk decides whether the disk list is consulted at all, decodeBitmap whether a listed
     * file is decoded or answered with the marker, and moveToFront whether a strong hit is
     * re-inserted under the map's monitor; a miss there falls through to the soft and disk steps
     * below.
     */
    private LoadResult loadBitmap(String key, boolean decodeBitmap, boolean checkDisk, boolean moveToFront) {
        if (maxSize == 0)
            return null;
        scheduleClear(); //clear in 60 seconds from now
        if (!moveToFront) {
            LoadResult bitmap = strongCache.get(key);
            if (bitmap != null)
                return bitmap;
            else {
                SoftReference<LoadResult> b = softCache.get(key);
                if (b != null) {
                    bitmap = b.get();
                    if (bitmap != null) {
                        return bitmap;
                    }
                    if (!checkDisk)
                        return null;
                } else if (!checkDisk)
                    return null;
            }
        } else {
            synchronized (strongCache) {
                LoadResult bitmap = strongCache.get(key);
                if (bitmap != null) {
                    //move bitmap behind to move it to the front of the LRU
                    strongCache.remove(key);
                    strongCache.put(key, bitmap);
                    return bitmap;
                }
            }
        }
        SoftReference<LoadResult> b = softCache.get(key);
        if (b != null) {
            LoadResult bitmap = b.get();
            if (bitmap != null) {
                return bitmap;
            }
            softCache.remove(key);
        }
        if(diskEnabled && checkDisk && InflikrApp.isActive()) {
           File f = new File(InflikrApp.getContext().getCacheDir(), key);
           if(DiskCache.getInstance().contains(f)) {
               if (!decodeBitmap)
                   return missingMarker;
               if (f.exists()) {
                   try {
                       // Touching the file marks it recently used; the result goes straight into
                       // the strong map, with a null bitmap if decodeFile cannot read the file.
                       f.setLastModified(System.currentTimeMillis());
                       LoadResult ci=new LoadResult(null, BitmapFactory.decodeFile(f.getPath()), null);
                       strongCache.put(key, ci);
                       return ci;
                   }
                   catch(OutOfMemoryError err) {
                       // Out of memory empties every registered cache and requests a collection
                       // before reporting; the lookup then returns null.
                       clearAll();
                       System.gc();
                       InflikrApp.reportException(new RuntimeException("OOM with " + InflikrApp.getDeviceInfo(), err));
                   }
               }
               else {
                   // A listed path whose file is gone is taken off the list under the disk cache
                   // lock, so later contains checks miss it.
                   synchronized(DiskCache.lock) {
                       DiskCache.filePaths.remove(f.getAbsolutePath().intern());
                   }
               }
           }
        }
        return null;
    }

    public void clearCache() {
        strongCache.clear();
        softCache.clear();
    }

    public static void clearAll() {
        for(BitmapCache bc : instances.values()) {
            synchronized (bc.strongCache) {
                bc.clearCache();
            }
        }
    }
    private final Runnable clearTask = new CacheClearer(this);

    private void scheduleClear() {
        // Removing the pending task first keeps at most one clear queued, so every lookup pushes
        // the clear back to 60 seconds from now.
        ViewUtils.getMainHandler().removeCallbacks(clearTask);
        ViewUtils.getMainHandler().postDelayed(this.clearTask, 60 * 1000);
    }


    public LoadResult get(String key, boolean decode, boolean moveToFront) {
        // The decode flag serves as both decodeBitmap and checkDisk, so decode false reads only
        // the two memory maps.
        return loadBitmap(key, decode, decode, moveToFront);
    }
    
    public boolean isMissing(String key) {
        return loadBitmap(key, false, false,false)==missingMarker;
    }
}
