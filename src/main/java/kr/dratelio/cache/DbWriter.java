/*
 * Runs a background loop that drains ContentValues queued on a PhotoDbHelper and writes each batch
 * to SQLite inside one transaction. Producers append to helper.pendingValues under
 * helper.writeLock. This thread holds that lock only to wait and to swap the queue with its own
 * private list, then writes with the lock released. Each value is routed by its keys: comment_id
 * goes to event, category_id with photo_id to photos_categories, category_id alone to categories,
 * and anything else is inserted into or updated in photos. After each batch it publishes the batch
 * number through helper.insertDone, logs row counts, purges photos when the file passes 20 MB and
 * reloads the categories.
 */
package kr.dratelio.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.LinkedList;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.cache2.AppLogger;

import org.apache.commons.io.FileUtils;

/**
 * run never returns because its loop has no exit, so this object needs a dedicated thread.
 */
class DbWriter implements Runnable {
    final PhotoDbHelper helper;
    /**
     * Owned by the writer thread between swaps. The write loop drains it with removeLast, so the
     * helper normally gets an empty list back. If a batch throws partway, the values not yet taken
     * stay here and are handed back to the helper at the next swap.
     */
    private transient LinkedList<ContentValues> pending;
    DbWriter(PhotoDbHelper helper) {
        this.helper = helper;
        pending = new LinkedList<ContentValues>();
    }

    @Override
    public void run() {
        while (true) {
            // wait for queued values (or a timeout), then take them over
            boolean doWork = false;
            // Number of the batch taken in this pass, or 0 when nothing was taken.
            long batch = 0;
            synchronized (helper.writeLock) {
                try {
                    // Waits at most 10 seconds, so queued values are written even if no producer
                    // notifies the lock. Values queued while the last batch was written (whose
                    // notify found no thread waiting) are taken at once.
                    if (helper.pendingValues.isEmpty())
                        helper.writeLock.wait(10000);
                } catch (InterruptedException e) {
                }
                // Checked again after the wait, because a timeout or an interrupt also ends the
                // wait with the queue possibly still empty.
                if (helper.pendingValues.size() > 0) {
                    // swap the pending lists
                    LinkedList<ContentValues> temp = pending;
                    pending = helper.pendingValues;
                    helper.pendingValues = temp;
                    doWork = true;
                    // Incremented under writeLock, so batch numbers run 1, 2, 3 in the order the
                    // batches were taken.
                    batch = ++helper.batchesTaken;
                }
            }
            if (doWork) {
                try {
                    long startTime = System.currentTimeMillis();
                    SQLiteDatabase db = null;
                    try {


                        // Now, save the pending values
                        db = helper.getWritableDatabase();
                        if (db != null) {
                            try {
                                db.beginTransaction();
                                // True when the stored "_initActivity" value is 0, including when
                                // it is absent because the default is 0L. In that case events are
                                // still stored but are neither counted nor announced.
                                boolean initializing = InflikrApp.getContext() != null && InflikrApp.getLong(InflikrApp.getContext(),"_initActivity",0L) == 0;

                                int newActivityCount = 0;
                                int id = 0;
                                while (pending.size()>0) {
                                    // Taking from the tail writes values in reverse list order. A
                                    // category row that appears after its photo links in the list
                                    // is therefore stored, and its id cached, before those links
                                    // are mapped.
                                    ContentValues cv = pending.removeLast();
                                    if (cv.get("comment_id") != null) {
                                        // With CONFLICT_IGNORE, an event already stored yields -1,
                                        // so only events that are actually new raise the activity
                                        // count.
                                        long eventRowId = db.insertWithOnConflict("event", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                                        AppLogger.logDebug("InflikrPhotoDbHelper", "Event inserted " + eventRowId);
                                        if (eventRowId != -1 && !initializing) {
                                            InflikrApp.setNewActivityCount(InflikrApp.getNewActivityCount() + 1);
                                            newActivityCount++;
                                        }
                                    } else if (cv.get("category_id") != null && cv.get("photo_id") != null) {
                                        // Replaces the category name with its numeric id, using
                                        // the cached name-to-id map that the category branch below
                                        // fills in.
                                        cv.put("category_id", helper.categoryIds.get(cv.getAsString("category_id")));
                                        db.execSQL("INSERT INTO photos_categories(category_id, photo_id) VALUES (?, ?)", new Object[]{cv.get("category_id"), cv.get("photo_id")});
                                    } else if (cv.get("category_id") != null) {
                                        // For a known name the cached id is kept, so
                                        // CONFLICT_REPLACE overwrites the existing row. For a new
                                        // name the key is removed so SQLite assigns a rowid, which
                                        // is then cached under that name.
                                        String name = cv.getAsString("category_id");
                                        Integer correspondingId = helper.categoryIds.get(name);
                                        if (correspondingId != null) {
                                            cv.put("category_id", correspondingId);
                                        } else {
                                            cv.remove("category_id");
                                        }
                                        id = (int) db.insertWithOnConflict("categories", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                                        if (correspondingId == null) {
                                            helper.categoryIds.put(name, id);
                                        }
                                    } else {
                                        try {
                                            // CONFLICT_FAIL makes a duplicate photo throw
                                            // SQLiteConstraintException, which the catch below
                                            // turns into an update.
                                            long rowId = db.insertWithOnConflict("photos", null, cv, SQLiteDatabase.CONFLICT_FAIL);
                                            AppLogger.logDebug("InflikrPhotoDbHelper", "insert = " + rowId);
                                        } catch (SQLiteConstraintException e) {
                                            // the photo is already stored: update it instead
                                            String photoId = cv.getAsString("photo_id");
                                            // photo_id is removed so that it is used only in the
                                            // WHERE clause and is not rewritten as a column value.
                                            cv.remove("photo_id");
                                            id = db.updateWithOnConflict("photos", cv, "photo_id = ?", new String[]{photoId}, SQLiteDatabase.CONFLICT_REPLACE);
                                            AppLogger.logDebug("InflikrPhotoDbHelper", "update = " + photoId);
                                        }
                                    }
                                }

                                // notify new activity
                                if (newActivityCount > 0 && !initializing) {
                                    // The count picks singular or plural: 1 gives
                                    // newActivityMessage and 3 gives newActivitiesMessage, with 3
                                    // passed as the argument.
                                    int messageId = newActivityCount == 1 ? R.string.newActivityMessage : R.string.newActivitiesMessage;
                                    // A failure to show the message is only logged, so it cannot
                                    // skip setTransactionSuccessful and roll back the batch.
                                    try {
                                        InflikrApp.showMessage(messageId, Level.WARNING, newActivityCount);
                                    } catch (Exception e) {
                                        InflikrApp.logException(e);
                                    }
                                }
                                // Any exception thrown before this line skips it, so
                                // endTransaction rolls back every row of the batch.
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                                // Wakes the threads waiting on helper.insertDone after each batch,
                                // whether or not it committed.
                                synchronized (helper.insertDone) {
                                    // Waiters can compare batchesWritten with the batch number
                                    // they are waiting for.
                                    helper.batchesWritten = batch;
                                    helper.insertDone.notifyAll();
                                }
                            }
                        }

                        if (db != null) {

                            // log database statistics and purge it when too large
                            {
                                Context context = InflikrApp.getContext();
                                if (context != null) {
                                    File dbfile = context.getDatabasePath("inflikr");
                                    if (dbfile != null && dbfile.exists()) {
                                        Cursor cursor = null;
                                        try {
                                            String[] columns = {"count(*) as count"};
                                            cursor = db.query("photos", columns, null, null, null, null, null);
                                            if (cursor.getCount() > 0) {
                                                cursor.moveToFirst();
                                                AppLogger.logDebug("InflikrPhotoDbHelper", "There is " + cursor.getInt(cursor.getColumnIndex("count")) + " photos in database");
                                            }
                                        } finally {
                                            if (cursor != null)
                                                cursor.close();
                                        }
                                        try {
                                            // There is no GROUP BY, so SQLite returns a single row
                                            // here, holding the count together with one row's ids.
                                            String[] columns = {"count(photo_id) as count", "category_id", "photo_id"};
                                            cursor = db.query("photos_categories", columns, null, null, null, null, null);
                                            if (cursor.getCount() > 0) {
                                                cursor.moveToFirst();
                                                do {
                                                    String photoId = cursor.getString(cursor.getColumnIndex("photo_id"));
                                                    String categoryId = cursor.getString(cursor.getColumnIndex("category_id"));
                                                    AppLogger.logDebug("InflikrPhotoDbHelper", "There is " + cursor.getInt(cursor.getColumnIndex("count")) + " photo/category(" + categoryId + "-" + photoId + ") in database");
                                                } while (cursor.moveToNext());
                                            }
                                        } finally {
                                            if (cursor != null)
                                                cursor.close();
                                        }
                                        try {
                                            String[] columns = {"count(*) as count"};
                                            cursor = db.query("event", columns, null, null, null, null, null);
                                            if (cursor.getCount() > 0) {
                                                cursor.moveToFirst();
                                                do {
                                                    AppLogger.logDebug("InflikrPhotoDbHelper", "There is " + cursor.getInt(cursor.getColumnIndex("count")) + " event in database");
                                                } while (cursor.moveToNext());
                                            }
                                        } finally {
                                            if (cursor != null)
                                                cursor.close();
                                        }
                                        AppLogger.logDebug("InflikrPhotoDbHelper", "Database size : " + dbfile.length() + " / " + FileUtils.byteCountToDisplaySize(dbfile.length()));
                                        // keep the database under 20 MB
                                        if (dbfile.length() / 1024 / 1024 > 20) {
                                            helper.purgeOldPhotos(db, dbfile.length() - 20 * 1024 * 1024);
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                    }
                    // Reached only when nothing above threw. Any exception skips the reload and is
                    // logged below.
                    helper.loadCategories(db);
                } catch (Exception e) {
                    // The exception is logged and the loop goes on, so one failing batch does not
                    // stop the writer.
                    InflikrApp.logException(e);
                }
            }
        }
    }
}
