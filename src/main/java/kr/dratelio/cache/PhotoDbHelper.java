/*
 * Stores photos, the lists they belong to, and fave or comment events in a local SQLite database
 * with four tables. Save methods never touch the database themselves. Under writeLock they append
 * ContentValues rows to pendingValues and notify writeLock when the queue reaches 250 rows, after
 * each photo activity item, or through triggerSave and flushAndWait. The WriterThread is started
 * lazily by triggerSave, flushAndWait, saveBuddyIconables and savePhoto. Reads such as getPhoto,
 * getRandomPhoto and queryActivity go straight to the database, and onOpen verifies the tables and
 * rebuilds the shared categoryList.
 */
package kr.dratelio.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.crash.report.ErrorReporter;
import com.googlecode.lantevel.activity.Event;
import com.googlecode.lantevel.activity.Item;
import com.googlecode.lantevel.groups.Group;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.PhotoUtils;
import com.googlecode.lantevel.photosets.Photoset;
import com.googlecode.lantevel.util.BuddyIconable;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.layout2.PhotoList;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDbHelper extends SQLiteOpenHelper {
    /**
     * Integer division truncates, e.g. 1999 ms gives 1 s. t_updated and t_added are stored in
     * whole seconds.
     */
    private static long toSeconds(long ms) {
        return ms / 1000L;
    }

    /**
     * Static, so every helper shares it. loadCategories clears and refills it while holding the
     * list's own monitor.
     */
    private static final List<Category> categoryList;

    static {
        categoryList = new ArrayList<Category>();
    }

    public static List<Category> getCategories() {
        // Returns the shared list itself. The lock covers only reading the reference, so a caller
        // iterating it should synchronize on the list, as loadCategories does while rebuilding it.
        synchronized (PhotoDbHelper.categoryList) {
            return PhotoDbHelper.categoryList;
        }
    }

    /**
     * Every access in this class holds writeLock. Each saved photo adds three rows in the order
     * junction, category, photo.
     */
    transient LinkedList<ContentValues> pendingValues = new LinkedList<ContentValues>();

    /**
     * Counts saved items; it is read only by the log messages below.
     */
    private long savedCount = 0;
    /**
     * Guards pendingValues and is the monitor the writer is woken on. flushAndWait takes it only
     * while already holding insertDone, so any code that nests both locks must take insertDone
     * first to avoid deadlock.
     */
    Object writeLock = new Object();
    /**
     * The monitor flushAndWait waits on until batchesWritten reaches its target.
     */
    Object insertDone = new Object();
    /** The batches the writer has taken (under writeLock) and the last one it finished (under insertDone). */
    long batchesTaken, batchesWritten;
    private final WriterThread writer;
    /**
     * Maps a categoryKey string to its categories row id. loadCategories fills it, and when a key
     * repeats the last row read wins.
     */
    HashMap<String, Integer> categoryIds = new HashMap<String, Integer>();

    private static final String DB_NAME = "inflikr";
    /**
     * onUpgrade treats version 1 to 2 as adding the event table.
     */
    private static final int DB_VERSION = 2;

    public PhotoDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
        // Created but not started. triggerSave, flushAndWait, saveBuddyIconables or savePhoto
        // starts it on first use.
        writer = new WriterThread(this);

        // Just report db size
        final File dbFile = ctx.getDatabasePath(DB_NAME);
        if ((dbFile != null) && (dbFile.exists())) {
            AppLogger.logDebug("InflikrPhotoDbHelper",
                    "Database size : " + FileUtils.byteCountToDisplaySize(dbFile.length()));
        }
    }

    /**
     * Picks one photo, each equally likely, from a category given as the first three parts of a
     * categoryKey: type:listId:userId.
     */
    public Photo getRandomPhoto(final String tag) throws JSONException {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            final String CATEGORY =
                    "SELECT photos_categories.photo_id FROM photos_categories, categories WHERE photos_categories.category_id = categories.category_id " +
                    " AND categories.category_name = ? AND categories.list_id = ? AND categories.owner_id = ?";

                Cursor cursor = null;
                try {
                    AppLogger.logDebug("InflikrPhotoDbHelper", "Find random on " + tag);

                    // A tag with fewer than three colon-separated parts throws
                    // ArrayIndexOutOfBoundsException at p[1] or p[2].
                    String[] p = tag.split(":");
                    List<String> where = new ArrayList<String>(3);
                    where.add(p[0]);
                    String listId = p[1];
                    String userId = p[2];
                    String query = CATEGORY;

                    // The literal "null" is what categoryKey writes for a null part, so that
                    // filter is dropped. For example, "s_explore:null:null" keeps only the
                    // category_name test and binds one argument, while "s_set:72:99" binds all
                    // three.
                    if ("null".equals(listId)) {
                        query = CATEGORY.replace(" AND categories.list_id = ?", "");
                    } else {
                        where.add(listId);
                    }
                    if ("null".equals(userId)) {
                        // This works on query, not CATEGORY, so both removals stack when list and
                        // owner are both "null".
                        query = query.replace(" AND categories.owner_id = ?", "");
                    } else {
                        where.add(userId);
                    }

                    AppLogger.logDebug("InflikrPhotoDbHelper", "Running " + query + " with " + where);
                    // The where list holds one to three arguments, matching the placeholders still
                    // left in query.
                    cursor = db.rawQuery(query, where.toArray(new String[where.size()]));
                    if (cursor.getCount() > 0) {
                        Random rand = new Random();
                        // The index lies in [0, count), e.g. a count of 5 gives 0 to 4.
                        int choice = rand.nextInt(cursor.getCount());
                        cursor.moveToPosition(choice);
                        String photoId = cursor.getString(cursor.getColumnIndex(CN_PHOTO_ID));
                        AppLogger.logDebug("InflikrPhotoDbHelper", "I will pick #" + choice + " -> " + photoId);

                        // Returning inside try still runs finally, which closes the cursor. The
                        // result is null when the junction row has no matching photos row.
                        return getPhoto(photoId);
                    } else {
                        AppLogger.logDebug("InflikrPhotoDbHelper", "No result");
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

        }
        return null;
    }

    /**
     * photo_id is the primary key, so at most one row matches. Unparsable stored JSON throws
     * JSONException to the caller.
     */
    public Photo getPhoto(String photoId) throws JSONException {
        Photo photo = null;
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor =
                        db.query(TABLE_NAME, new String[] { CN_DATA }, CN_PHOTO_ID + " = ?",
                                new String[] { photoId }, null, null, null);
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    final String data = cursor.getString(cursor.getColumnIndex(CN_DATA));
                    photo = PhotoUtils.createPhoto(new JSONObject(data));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return photo;
    }

    public void triggerSave() {
        if (!writer.isStarted()) {
            writer.start();
        }
        synchronized (writeLock) {
            // Wakes one thread waiting on writeLock. If no thread is waiting at that moment, the
            // notification has no effect.
            writeLock.notify();
        }
    }

    /**
     * Wakes the writer, then waits up to 2 seconds until the batch that takes the rows queued now
     * is written. It returns silently on timeout or interrupt, so the queue may still hold rows
     * afterwards.
     */
    public void flushAndWait() {
        if (!writer.isStarted()) {
            writer.start();
        }
        // insertDone is held from before target is computed. Given that batchesWritten changes
        // under insertDone, a batch finished in between cannot slip past unseen.
        synchronized (insertDone) {
            long target;
            synchronized (writeLock) {
                // One more batch is needed only when rows are queued. With batchesTaken 4, a
                // non-empty queue gives 5 and an empty one gives 4, so the loop ends at once if
                // batch 4 is already written.
                target = batchesTaken + (pendingValues.isEmpty() ? 0 : 1);
                writeLock.notify();
            }
            long end = System.currentTimeMillis() + 2000;
            try {
                AppLogger.logDebug("InflikrPhotoDbHelper", "Waiting insertion complete");
                // The loop re-checks after spurious wakeups and after notifications for earlier
                // batches. Math.max keeps the timeout at 1 ms or more, because wait(0) waits
                // forever and a negative value throws.
                while (batchesWritten < target && System.currentTimeMillis() < end)
                    insertDone.wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (final InterruptedException ex) {
            }
        }
    }

    void purgeOldPhotos(final SQLiteDatabase db, final long count) {
        // One photo is purged per 2000 counted, e.g. a count of 10000 purges 5. Any count below
        // 2000 gives 0, and LIMIT 0, 0 deletes nothing.
        final long toRemove = (count / 2000);
        AppLogger.logDebug("InflikrPhotoDbHelper", "Overflow of " + count + ", purging " + toRemove + " photos");
        // Deletes the oldest t_updated first and never the signed-in user's photos; with no user,
        // the owner test compares against an empty string. Junction and event rows go with their
        // photo through ON DELETE CASCADE, which needs the foreign-key setting from onConfigure or
        // onOpen.
        db.execSQL("DELETE FROM photos WHERE photo_id IN ( SELECT photo_id FROM photos WHERE owner_id <> ? ORDER BY "
                + CN_T_UPDATED + " LIMIT 0, ?)", new Object[] {
                InflikrApp.getUser() == null ? "" : InflikrApp.getUser().getId(), toRemove });
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.onConfigure(db);
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Cursor cursor = null;
        Cursor cursor2 = null;
        super.onOpen(db);
        // Runs before loadCategories, which needs the categories table to exist. It may drop and
        // recreate every table.
        checkTables(db);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && !db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
        loadCategories(db);
        // Query count from photos_categories
        try {
            // count(*) yields exactly one row, so the loop below runs once and only logs.
            cursor =
                    db.query(TABLE_PHOTOS_CATEGORIES_NAME, new String[] { "count(*) as count" }, null, null, null, null,
                            null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    final int count = cursor.getInt(cursor.getColumnIndex("count"));
                    AppLogger.logDebug("InflikrPhotoDbHelper", "There is " + count + " photo/category" + " in database");
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            // The same single-row count for the event table, also only logged.
            cursor2 = db.query("event", new String[] { "count(*) as count" }, null, null, null, null, null);
            if (cursor2.getCount() > 0) {
                cursor2.moveToFirst();
                do {
                    final int count = cursor2.getInt(cursor2.getColumnIndex("count"));
                    AppLogger.logDebug("InflikrPhotoDbHelper", "There is " + count + " event" + " in database");
                } while (cursor2.moveToNext());
            }
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
    }

    /**
     * Probes each of the four tables. If any probe fails, all four are dropped, each in its own
     * try so a missing table does not stop the rest, and onCreate rebuilds them empty.
     */
    private void checkTables(SQLiteDatabase db) {
        try {
            db.rawQuery("select count(*) from " + TABLE_NAME, null).close();
            db.rawQuery("select count(*) from " + TABLE_CATEGORIES_NAME, null).close();
            db.rawQuery("select count(*) from " + TABLE_PHOTOS_CATEGORIES_NAME, null).close();
            db.rawQuery("select count(*) from " + TABLE_EVENTS_NAME, null).close();
        } catch (final Exception e) {
            // Not found, will create
            ErrorReporter.report(e);
            AppLogger.logError("InflikrPhotoDbHelper", "Error opening db", e);
            try {
                db.execSQL("DROP TABLE " + TABLE_PHOTOS_CATEGORIES_NAME);
            } catch (final Exception ex) {
                // Ignored
            }
            try {
                db.execSQL("DROP TABLE " + TABLE_NAME);
            } catch (final Exception ex) {
                // Ignored
            }
            try {
                db.execSQL("DROP TABLE " + TABLE_CATEGORIES_NAME);
            } catch (final Exception ex) {
                // Ignored
            }
            try {
                db.execSQL("DROP TABLE " + TABLE_EVENTS_NAME);
            } catch (final Exception ex) {
                // Ignored
            }
            AppLogger.logError("InflikrPhotoDbHelper", "Recreating db", e);
            onCreate(db);
        }
    }

    public void loadCategories(final SQLiteDatabase db) {
        Cursor cursor = null;
        // Refreshes the signed-in user first. When there is none, only s_explore rows are kept
        // below.
        InflikrApp.loadUser(true);
        User user = InflikrApp.getUser();
        try {
            // COUNT is the constant 0, so every Category gets count 0. Grouping by all five
            // columns, including the primary key, leaves one row per category, ordered by
            // category_name and then list_name.
            cursor =
                    db.rawQuery("SELECT 0 AS COUNT, " + TABLE_CATEGORIES_NAME + "." + CN_CATEGORY_ID + ", "
                            + TABLE_CATEGORIES_NAME + "." + CN_CATEGORY_NAME + ", " + TABLE_CATEGORIES_NAME + "."
                            + CN_LIST_NAME + ", "
                            + TABLE_CATEGORIES_NAME + "." + CN_LIST_ID + ", " + TABLE_CATEGORIES_NAME + "."
                            + CN_OWNER_ID + " FROM " + TABLE_CATEGORIES_NAME + " GROUP BY " + TABLE_CATEGORIES_NAME
                            + "." + CN_CATEGORY_ID + ", " + TABLE_CATEGORIES_NAME + "." + CN_CATEGORY_NAME + ", "
                            + TABLE_CATEGORIES_NAME + "." + CN_LIST_NAME + ", " + TABLE_CATEGORIES_NAME + "."
                            + CN_LIST_ID + ", " + TABLE_CATEGORIES_NAME + "." + CN_OWNER_ID + " ORDER BY "
                            + TABLE_CATEGORIES_NAME + "." + CN_CATEGORY_NAME + ", " + TABLE_CATEGORIES_NAME + "."
                            + CN_LIST_NAME, null);
            // An empty table leaves the previous categoryList as it was instead of clearing it.
            if (cursor.getCount() > 0) {
                synchronized (PhotoDbHelper.categoryList) {
                    PhotoDbHelper.categoryList.clear();
                    cursor.moveToFirst();
                    do {
                        final Integer id =
                                cursor.getInt(cursor.getColumnIndex(CN_CATEGORY_ID));
                        final Integer count = cursor.getInt(cursor.getColumnIndex("COUNT"));
                        String cat = cursor.getString(cursor.getColumnIndex(CN_CATEGORY_NAME));
                        if (user == null && !"s_explore".equals(cat)) {
                            // In a do-while, continue jumps to cursor.moveToNext(), so a skipped
                            // row still advances the cursor.
                            continue; // Skip other things if not logged
                        }
                        final String listId = cursor.getString(cursor.getColumnIndex(CN_LIST_ID));
                        final String label = cursor.getString(cursor.getColumnIndex(CN_LIST_NAME));
                        final String userId = cursor.getString(cursor.getColumnIndex(CN_OWNER_ID));
                        // This is the same string as the new Category's key, because list_name is
                        // passed here as the last part and there as the name.
                        final String key = categoryKey(cat, listId, userId, label);
                        categoryIds.put(key, id);
                        final Category category =
                                new Category(cat, userId, listId, label,
                                        count);
                        // Appended in cursor order, so categoryList follows the ORDER BY above.
                        PhotoDbHelper.categoryList.add(category);

                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Joins the parts with colons, and a null part becomes the text "null". For example, ("s_set",
     * "72", null, "Trip") gives "s_set:72:null:Trip". getRandomPhoto parses the first three parts
     * of this form.
     */
    public static String categoryKey(String type, String listId, final String userId, String label) {
        return type
                + ":" + listId + ":" + userId + ":" + label;
    }

    public static final String TABLE_NAME = "photos";
    public static final String CN_PHOTO_ID = "photo_id";
    public static final String CN_DESCRIPTION = "desc";
    public static final String CN_MEDIA = "media";
    public static final String CN_TITLE = "title";
    public static final String CN_TAGS = "tags";
    public static final String CN_DATA = "data";
    public static final String CN_FAV_COUNT = "f_count";
    public static final String CN_COMMENTS_COUNT = "c_count";
    public static final String CN_VIEW_COUNT = "v_count";
    public static final String CN_OWNER_ID = "owner_id";
    public static final String CN_CATEGORY_NAME = "category_name";
    public static final String CN_LIST_NAME = "list_name";
    public static final String CN_CATEGORY_ID = "category_id";
    public static final String CN_LIST_ID = "list_id";
    public static final String CN_JUNC_PHOTO_CATEGORY_ID = CN_CATEGORY_ID;
    public static final String CN_JUNC_PHOTO_PHOTO_ID = CN_PHOTO_ID;
    public static final String CN_T_UPDATED = "t_updated";
    public static final String CN_T_ADDED = "t_added";
    public static final String CN_EVENT_TYPE = "type";
    public static final String CN_EVENT_ID = "_id";
    public static final String CN_EVENT_OWNER_NAME = "owner_name";
    public static final String CN_EVENT_COMMENT_ID = "comment_id";
    public static final String CN_EVENT_CONTENT = "content";

    public static final String TABLE_CATEGORIES_NAME = "categories";
    public static final String TABLE_PHOTOS_CATEGORIES_NAME = "photos_categories";
    public static final String TABLE_EVENTS_NAME = "event";

    /**
     * One row per photo. data holds the photo's JSON text, which getPhoto parses back, and
     * t_updated, in seconds, orders purgeOldPhotos.
     */
    private static final String DB_CREATE =
            "create table " + TABLE_NAME + "(" +
                    CN_PHOTO_ID + " text primary key, " +
                    CN_DESCRIPTION + " text, " +
                    CN_TITLE + " text, " +
                    CN_TAGS + " text, " +
                    CN_DATA + " blob not null, " +
                    CN_FAV_COUNT + " integer not null, " +
                    CN_COMMENTS_COUNT + " integer not null, " +
                    CN_VIEW_COUNT + " integer not null, " +
                    CN_OWNER_ID + " text not null, " +
                    CN_MEDIA + " text, " +
                    CN_T_UPDATED + " integer not null" +
                    ")";

    /**
     * SQLite assigns category_id. list_id, list_name and owner_id may be null, as for the default
     * lists made in onCreate.
     */
    private static final String DB_CREATE_CATEGORIES =
            "create table " +
                    TABLE_CATEGORIES_NAME + "(" +
                    CN_CATEGORY_ID + " integer primary key autoincrement, " +
                    CN_CATEGORY_NAME + " text not null, " +
                    CN_LIST_ID + " text, " +
                    CN_LIST_NAME + " text, " +
                    CN_OWNER_ID + " text " +
                    ")";

    /**
     * The unique pair with ON CONFLICT IGNORE makes re-saving a photo in the same category a
     * silent no-op. Rows vanish with their photo through the cascade.
     */
    private static final String DB_CREATE_PHOTOS_CATEGORIES =
            "create table " +
                    TABLE_PHOTOS_CATEGORIES_NAME + "(" +
                    "_id" + " integer primary key autoincrement, " +
                    CN_JUNC_PHOTO_PHOTO_ID + " text not null, " +
                    CN_JUNC_PHOTO_CATEGORY_ID + " integer not null, " +
                    "unique (" + CN_JUNC_PHOTO_PHOTO_ID + ", " + CN_JUNC_PHOTO_CATEGORY_ID + ") ON CONFLICT IGNORE,"
                    +
                    "foreign key(" + CN_JUNC_PHOTO_PHOTO_ID + ") REFERENCES " + TABLE_NAME + "(" + CN_PHOTO_ID
                    + ") ON DELETE CASCADE " +
                    ")";

    /**
     * Unique on photo, owner and comment id. saveActivity stores "0" as the comment id for faves,
     * so a user's repeated fave of a photo is kept once. SQLite treats NULLs as distinct in a
     * unique key, so rows with a null owner are not collapsed.
     */
    private static final String DB_CREATE_EVENTS =
            "create table " +
                    TABLE_EVENTS_NAME + "(" +
                    CN_EVENT_ID + " integer primary key autoincrement, " +
                    CN_JUNC_PHOTO_PHOTO_ID + " text not null, " +
                    CN_EVENT_TYPE + " text not null, " +
                    CN_OWNER_ID + " text, " +
                    CN_EVENT_OWNER_NAME + " text, " +
                    CN_EVENT_COMMENT_ID + " text, " +
                    CN_EVENT_CONTENT + " blob, " +
                    CN_T_ADDED + " integer not null, " +
                    "unique (" + CN_JUNC_PHOTO_PHOTO_ID + ", " + CN_OWNER_ID + ", " + CN_EVENT_COMMENT_ID
                    + ") ON CONFLICT IGNORE," +
                    "foreign key(" + CN_JUNC_PHOTO_PHOTO_ID + ") REFERENCES " + TABLE_NAME + "(" + CN_PHOTO_ID
                    + ") ON DELETE CASCADE " +
                    ")";

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLogger.logDebug("InflikrPhotoDbHelper", "Creating photo table");
        db.execSQL(DB_CREATE);
        db.execSQL(DB_CREATE_CATEGORIES);
        db.execSQL(DB_CREATE_PHOTOS_CATEGORIES);
        db.execSQL(DB_CREATE_EVENTS);
        // saveCategory only queues these rows in pendingValues and notifies only at 250 queued
        // rows. loadCategories below therefore reads only what the table already holds.
        saveCategory(new Category("s_explore", null, null, null, 0));
        saveCategory(new Category("s_me", null, null, null, 0));
        saveCategory(new Category("s_contacts", null, null, null, 0));
        loadCategories(db);
    }

    public void reset() {
        SQLiteDatabase db = this.getWritableDatabase();
        recreateTables(db);
    }

    /**
     * Synchronized on the helper. Each DROP is unguarded, so if any table is missing, an
     * SQLException stops the reset before onCreate. Rows still in pendingValues are not cleared.
     */
    public synchronized void recreateTables(SQLiteDatabase db) {
        AppLogger.logDebug("InflikrPhotoDbHelper", "Reset photo table");
        db.execSQL("DROP TABLE " + TABLE_PHOTOS_CATEGORIES_NAME);
        db.execSQL("DROP TABLE " + TABLE_NAME);
        db.execSQL("DROP TABLE " + TABLE_CATEGORIES_NAME);
        db.execSQL("DROP TABLE " + TABLE_EVENTS_NAME);
        // Rebuilds the four tables and queues the three default lists again.
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 keeps data, by adding the event table. Any other version pair
        // drops and recreates all tables.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(DB_CREATE_EVENTS);
        } else {
            recreateTables(db);
        }
    }

    public void saveActivity(final Item item, final Photo photo) {
        // Only items of type "photo" are stored, and within them only fave and comment events.
        if ("photo".equals(item.getType())) {
            synchronized (writeLock) {
                for (Event event : item.getEvents()) {
                    if (!("fave".equals(event.getType())) && !("comment".equals(event.getType()))) {
                        continue;
                    }
                    final ContentValues cvPhotoActivityContent = new ContentValues();

                    cvPhotoActivityContent.put(
                            CN_JUNC_PHOTO_PHOTO_ID,
                            item.getId());
                    cvPhotoActivityContent.put(
                            CN_OWNER_ID,
                            event.getUser());
                    cvPhotoActivityContent.put(
                            CN_EVENT_OWNER_NAME,
                            event.getUsername());
                    cvPhotoActivityContent.put(
                            CN_EVENT_TYPE,
                            event.getType());
                    // Faves get comment id "0" so the event table's unique key can collapse
                    // repeats. Comments keep their own id.
                    cvPhotoActivityContent
                            .put(CN_EVENT_COMMENT_ID,
                                    ("fave".equals(event.getType())) ? "0" : event.getId());
                    cvPhotoActivityContent.put(
                            CN_EVENT_CONTENT,
                            event.getValue());
                    cvPhotoActivityContent.put(
                            CN_T_ADDED,
                            toSeconds(event.getDateadded().getTime()));

                    // Save category
                    final ContentValues cvCategory = new ContentValues();
                    cvCategory.put(
                            CN_CATEGORY_NAME,
                            "s_activity");
                    cvCategory.put(
                            CN_OWNER_ID,
                            item.getOwner());
                    // No list id is set, so for an item owned by 42 the key reads
                    // "s_activity:null:42:Activity stream".
                    cvCategory.put(
                            CN_CATEGORY_ID,
                            categoryKey(
                                    cvCategory.getAsString(CN_CATEGORY_NAME),
                                    cvCategory.getAsString(CN_LIST_ID),
                                    cvCategory.getAsString(CN_OWNER_ID),
                                    "Activity stream"));
                    // Save junction
                    final ContentValues cvJunction = new ContentValues();

                    cvJunction.put(
                            CN_JUNC_PHOTO_PHOTO_ID,
                            item.getId());
                    cvJunction.put(
                            CN_JUNC_PHOTO_CATEGORY_ID,
                            categoryKey(
                                    cvCategory.getAsString(CN_CATEGORY_NAME),
                                    cvCategory.getAsString(CN_LIST_ID),
                                    cvCategory.getAsString(CN_OWNER_ID),
                                    "Activity stream"));

                    // Three rows per event, in the order junction, event, category.
                    this.pendingValues.add(cvJunction);
                    this.pendingValues.add(cvPhotoActivityContent);
                    this.pendingValues.add(cvCategory);
                    this.savedCount++;
                }
                // The photo goes under a different key, e.g. "s_activity:null:7:null" for
                // signed-in user 7, because savePhoto builds the key from the properties alone. A
                // signed-in user is required here: a null getUser() throws NullPointerException.
                if (photo != null) {
                    Properties data = new Properties();
                    data.setProperty("category_name", "s_activity");
                    data.setProperty("owner_id", InflikrApp.getUser().getId());
                    AppLogger.logDebug("InflikrPhotoDbHelper", "Saving " + photo.getId());
                    // writeLock is reentrant, so savePhoto can take it again on this thread.
                    // savePhoto also starts the writer, which this method does not do itself.
                    this.savePhoto(photo, photo.getJsonObject(), data);
                }
                // Notifies after every photo item, unlike the 250-row threshold used by the other
                // save paths.
                writeLock.notify();
            }
        }
    }

    /**
     * Queues one categories row. In this class, only onCreate calls it.
     */
    private void saveCategory(final Category c) {
        final ContentValues cvCategory = new ContentValues();
        cvCategory.put(
                CN_CATEGORY_NAME,
                c.type);
        cvCategory.put(
                CN_LIST_ID,
                c.id);
        cvCategory.put(
                CN_LIST_NAME,
                c.name);
        cvCategory.put(
                CN_OWNER_ID,
                c.userId);
        // The key ends with the label derived from the type, e.g. "s_me:null:null:My photostream"
        // for the default s_me entry.
        cvCategory.put(
                CN_CATEGORY_ID,
                categoryKey(
                        cvCategory.getAsString(CN_CATEGORY_NAME),
                        cvCategory.getAsString(CN_LIST_ID),
                        cvCategory.getAsString(CN_OWNER_ID),
                        c.label));
        synchronized (writeLock) {
            this.pendingValues.add(cvCategory);
            this.savedCount++;
            // The threshold counts queued rows of every kind, not categories alone.
            if (this.pendingValues.size() >= 250) {
                AppLogger.logDebug("InflikrPhotoDbHelper", "Notify for saving (photo saved : " + this.savedCount + ")");
                writeLock.notify();
            }
        }
    }

    public void saveBuddyIconables(final BuddyIconableList list) {
        if (!writer.isStarted()) {
            writer.start();
        }
        // The writer starts before any row is queued, even for an empty list.
        for (final BuddyIconable i : list) {
            final ContentValues cv = new ContentValues();
            // Photosets map to s_set, groups to s_group and anything else to s_user. Only
            // photosets carry an owner id.
            cv.put(
                    CN_CATEGORY_NAME,
                    (i instanceof Photoset) ? "s_set" : ((i instanceof Group) ? "s_group"
                            : "s_user"));
            cv.put(
                    CN_LIST_ID,
                    i.getId());
            cv.put(
                    CN_LIST_NAME,
                    i.getName());
            cv.put(
                    CN_OWNER_ID,
                    (i instanceof Photoset) ? ((Photoset) i).getOwner().getId() : null);
            cv.put(
                    CN_CATEGORY_ID,
                    categoryKey(
                            cv.getAsString(CN_CATEGORY_NAME),
                            cv.getAsString(CN_LIST_ID),
                            cv.getAsString(CN_OWNER_ID),
                            i.getName()));
            // The lock is taken per item rather than around the loop, so other threads can take
            // writeLock between items of a long list.
            synchronized (writeLock) {
                this.pendingValues.add(cv);
                this.savedCount++;
                if (this.pendingValues.size() >= 250) {
                    AppLogger.logDebug("InflikrPhotoDbHelper", "Notify for saving (photo saved : " + this.savedCount
                            + ")");
                    writeLock.notify();
                }
            }
        }
    }

    /**
     * Reads the category_name, list_id, list_name and owner_id properties from data. A missing
     * property is stored as null and shows as "null" in the key.
     */
    public void savePhoto(final Photo p, final JSONObject jsonObject,
            final Properties data) {
        if (!writer.isStarted()) {
            writer.start();
        }
        // Save category
        final ContentValues cvCategory = new ContentValues();
        cvCategory.put(
                CN_CATEGORY_NAME,
                data.getProperty(CN_CATEGORY_NAME));
        cvCategory.put(
                CN_LIST_ID,
                data.getProperty(CN_LIST_ID));
        cvCategory.put(
                CN_LIST_NAME,
                data.getProperty(CN_LIST_NAME));
        cvCategory.put(
                CN_OWNER_ID,
                data.getProperty(CN_OWNER_ID));
        // For example, category_name s_set, list_id 72, owner_id 99 and list_name Trip give
        // "s_set:72:99:Trip", used for both the category and the junction row.
        cvCategory.put(
                CN_CATEGORY_ID,
                categoryKey(
                        data.getProperty(CN_CATEGORY_NAME),
                        data.getProperty(CN_LIST_ID),
                        data.getProperty(CN_OWNER_ID),
                        data.getProperty(CN_LIST_NAME)));
        // Save junction
        final ContentValues cvJunction = new ContentValues();

        cvJunction.put(
                CN_JUNC_PHOTO_PHOTO_ID,
                p.getId());
        cvJunction.put(
                CN_JUNC_PHOTO_CATEGORY_ID,
                categoryKey(
                        data.getProperty(CN_CATEGORY_NAME),
                        data.getProperty(CN_LIST_ID),
                        data.getProperty(CN_OWNER_ID),
                        data.getProperty(CN_LIST_NAME)));
        // Save photo content
        final ContentValues cv = new ContentValues();
        // Photo row fields. The favorite, comment and view counts fill not-null columns.
        cv.put(
                CN_PHOTO_ID,
                p.getId());
        cv.put(
                CN_DESCRIPTION,
                p.getDescription());
        cv.put(
                CN_TITLE,
                p.getTitle());
        cv.put(
                CN_MEDIA,
                p.getMedia());
        // The save time in seconds, which purgeOldPhotos sorts on to remove the oldest first.
        cv.put(
                CN_T_UPDATED,
                toSeconds(System.currentTimeMillis()));
        // Tags are joined with a trailing space, e.g. [a, b] gives "a b ". A null or empty list
        // leaves the column unset.
        StringBuilder sb = null;
        if (p.getHashtags() != null) {
            for (final String t : p.getHashtags()) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(t + " ");
            }
        }
        if (sb != null) {
            cv.put(
                    CN_TAGS,
                    sb.toString());
        }
        // jsonObject must be non-null. Its text is what getPhoto later parses back.
        cv.put(
                CN_DATA,
                jsonObject.toString());
        cv.put(
                CN_FAV_COUNT,
                p.getFavorites());
        cv.put(
                CN_COMMENTS_COUNT,
                p.getComments());
        cv.put(
                CN_VIEW_COUNT,
                p.getViews());
        // Falls back to the signed-in user. If there is still no owner, nothing is queued, though
        // the writer has already been started.
        if (p.getOwner() == null) {
            p.setOwner(InflikrApp.getUser());
        }
        final User owner = p.getOwner();
        if (owner != null) {
            cv.put(
                    CN_OWNER_ID,
                    owner.getId());
            synchronized (writeLock) {
                this.pendingValues.add(cvJunction);
                this.pendingValues.add(cvCategory);
                this.pendingValues.add(cv);
                this.savedCount++;
                // Checked after adding three rows, so the queue may pass 250, e.g. 249 becomes 252
                // and notifies.
                if (this.pendingValues.size() >= 250) {
                    AppLogger.logDebug("InflikrPhotoDbHelper", "Notify for saving (photo saved : " + this.savedCount
                            + ")");
                    writeLock.notify();
                }
            }
        }
    }

    /**
     * Returns one row per event type and photo, newest activity first, with COUNTER and the latest
     * actor.
     */
    public Cursor queryActivity() {
        Cursor cur = null;
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            String query = "SELECT count(*) as COUNTER, data, " +
                    "E.type, " +
                    "P.photo_id as photo_id, " +
                    "O.owner_id, " +
                    "O.owner_name, " +
                    "O.t_added, " +
                    "E.type || P.photo_id as _id " +
                    " FROM event E, photos P, (SELECT owner_id, owner_name, type, photo_id, MAX( t_added) as t_added FROM event) O " +
                    "WHERE E.photo_id = P.photo_id " +
                    "AND E.photo_id = O.photo_id " +
                    "AND E.type = O.type " +
                    "GROUP BY E.type, P.photo_id, P.data " +
                    "ORDER BY E.t_added DESC ";
            AppLogger.logDebug("InflikrPhotoDbHelper", "Exec " + query);
            // E holds each distinct (type, photo, owner) from event. O keeps, per type and photo,
            // the row with the largest t_added, since SQLite fills bare columns in a MAX query
            // from that row. Grouping yields one row per type and photo, with COUNTER the number
            // of distinct owners, e.g. three users commenting on photo 123 give COUNTER 3 and the
            // latest commenter's name. _id is the type joined to the photo id, e.g. "comment123",
            // the column name Android's CursorAdapter requires.
            query = "SELECT count(*) as COUNTER, data, " +
                    "E.type, " +
                    "P.photo_id, " +
                    "O.owner_id, " +
                    "O.owner_name, " +
                    "O.t_added, " +
                    "E.type || P.photo_id as _id\n        " +
                    "FROM (SELECT DISTINCT " + CN_EVENT_TYPE + ", " + CN_JUNC_PHOTO_PHOTO_ID + ", " + CN_OWNER_ID
                    + " FROM " + TABLE_EVENTS_NAME + ") E, " + TABLE_NAME
                    + " P, (SELECT owner_id, owner_name, type, photo_id, MAX(t_added) as t_added FROM " + TABLE_EVENTS_NAME
                    + " GROUP BY type, photo_id) O\n        " +
                    "WHERE E.photo_id = P.photo_id         AND E.photo_id = O.photo_id         AND E.type = O.type\n        "
                    +
                    "GROUP BY E.type, P.photo_id, data, O.owner_id, O.owner_name, O.t_added, _id \n        " +
                    "ORDER BY O.t_added DESC";
            // The caller must close this cursor.
            cur = db.rawQuery(query, null);
            AppLogger.logDebug("InflikrPhotoDbHelper", "Got cursor with " + cur.getCount());
        }
        return cur;
    }

    public void processActivity(PhotoList photoList) {
        Cursor cursor = null;
        try {
            // Rows arrive newest first, so photos are added to photoList in that order. A row
            // whose JSON fails to parse is logged and skipped.
            cursor = queryActivity();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    try {
                        AppLogger.logDebug(
                                "InflikrPhotoDbHelper", "Got cursor with "
                                        + "| "
                                        + cursor.getString(cursor.getColumnIndex("COUNTER"))
                                        + " | "
                                        + cursor.getString(cursor.getColumnIndex("type"))
                                        + " | "
                                        + cursor.getString(cursor.getColumnIndex("photo_id"))
                                        + " | "
                                        + cursor.getString(cursor.getColumnIndex("owner_id"))
                                        + " | "
                                        + cursor.getString(cursor.getColumnIndex("owner_name"))
                                        + " | "
                                        + cursor.getString(cursor.getColumnIndex("t_added"))
                                        + " | "
                                        + cursor.getString(cursor.getColumnIndex("_id"))
                                        + " | "
                                        + cursor.getString(cursor.getColumnIndex("data")).hashCode()
                                        + " | ");
                        final String data =
                                cursor.getString(cursor.getColumnIndex("data"));
                        // The photo is rebuilt from the photos row's stored JSON, not from the
                        // event content.
                        Photo p = PhotoUtils.createPhoto(new JSONObject(data));
                        photoList.addPhoto(p);
                    } catch (final JSONException ex) {
                        InflikrApp.logException(ex);
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
