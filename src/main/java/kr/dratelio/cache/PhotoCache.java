/*
 * Keeps one process-wide PhotoCache that owns a PhotoDbHelper and forwards photo, category and
 * activity reads and writes to it. getOrCreate builds the instance once and opens the database,
 * which runs the helper's table checks and category loading. Every other method goes through the
 * static instance, so before getOrCreate they do nothing or return null.
 */
package kr.dratelio.cache;

import android.content.Context;
import android.database.Cursor;

import com.googlecode.lantevel.activity.Item;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.util.Properties;

import kr.dratelio.InflikrApp;
import kr.dratelio.layout2.PhotoList;

import org.json.JSONException;

public class PhotoCache {
    private static final Object lock = new Object();
    /**
     * Volatile, so the unlocked null check in getOrCreate sees a reference written by another
     * thread.
     */
    private static volatile PhotoCache instance = null;

    private PhotoDbHelper dbHelper;

    private PhotoCache(Context ctx) {
        dbHelper = new PhotoDbHelper(ctx);
        PhotoCache.instance = this;
        // Opening here means getOrCreate returns only after the database has been created,
        // upgraded or checked, and categoryList loaded.
        this.open();
    }

    public static PhotoCache getInstance() {
        return PhotoCache.instance;
    }

    public static PhotoCache getOrCreate(Context ctx) {
        if (PhotoCache.instance == null) {
            synchronized (lock) {
                // Checked again under the lock, so two threads that both passed the first check
                // create only one instance.
                if (PhotoCache.instance == null) {
                    PhotoCache.instance = new PhotoCache(ctx);
                }
            }
        }
        return PhotoCache.instance;
    }

    private void open() {
        dbHelper.getWritableDatabase();
    }

    public static void savePhoto(Photo p, Properties data) {
        if ((instance != null) && (data != null) && (p.getJsonObject() != null)) {
            instance.dbHelper.savePhoto(p, p.getJsonObject(), data);
        }
        // This runs whether or not the photo was queued. The JSON is gone afterwards, so a second
        // call for the same photo queues nothing.
        p.setJsonObject(null);
    }

    public Photo getRandomPhoto(String tag) throws JSONException {
        Photo fromCache;
        if (instance != null) {
            fromCache = instance.dbHelper.getRandomPhoto(tag);
            if (fromCache != null) {
                return fromCache;
            }
        }

        return null;
    }

    public void flushAndWait() {
        if (instance != null) {
            instance.dbHelper.flushAndWait();
        }
    }

    public void saveBuddyIconables(final BuddyIconableList list) {
        if (instance != null) {
            instance.dbHelper.saveBuddyIconables(list);
        }
    }

    public void reset() {
        if (instance != null) {
            instance.dbHelper.reset();
        }
    }

    public void triggerSave() {
        if (instance != null) {
            instance.dbHelper.triggerSave();
        }
    }

    public void saveActivity(Item item, Photo p) {
        if (instance != null) {
            instance.dbHelper.saveActivity(item, p);
        }
    }

    public Photo getPhoto(String id) {
        Photo photo = null;
        if (instance != null) {
            try {
                // A stored row whose JSON fails to parse is logged and reported as null, the same
                // as a missing row.
                photo = instance.dbHelper.getPhoto(id);
            } catch (JSONException e) {
                InflikrApp.logException(e);
            }
        }
        return photo;
    }

    public Cursor queryActivity() {
        Cursor cur = null;
        if (instance != null) {
            // The caller owns the returned cursor and must close it. It is null when no cache
            // exists.
            cur = instance.dbHelper.queryActivity();
        }
        return cur;
    }

    public void processActivity(PhotoList toProcess) {
        if (instance != null) {
            instance.dbHelper.processActivity(toProcess);
        }
    }
}
