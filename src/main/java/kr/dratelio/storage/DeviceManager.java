/*
 * Scans device storage for .jpg and .png files and wraps them in a single-page photo JSON that
 * PhotoUtils turns into the PhotoList cached on this singleton. getPhotoList builds that list from
 * the public DCIM directory on its first call only. buildPhotoList can rebuild from any root and
 * replaces the cached list. scanDirectory walks the tree, adding a directory's images before
 * recursing into its subdirectories, and reads image sizes without decoding pixels.
 */
package kr.dratelio.storage;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;

import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.PhotoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.layout2.PhotoList;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.NameFileComparator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for external device storage.
 *
 */
public class DeviceManager extends Service {
	/**
	 * The 'pseudo' user for photos in the phone.
	 */
	public static final User deviceUser = User.getUser("device");
	/**
	 * Singleton instance.
	 */
	private static final DeviceManager instance = new DeviceManager();

	/**
	 * @return the singleton instance.
	 */
	public static DeviceManager getInstance() {
		return instance;
	}

	/**
	 * The binder for this service.
	 */
	private final IBinder binder = new DeviceBinder(this);

	private DeviceManager() {
		// empty
	}

	/**
	 * @return the photoList
	 */
	public PhotoList getPhotoList() {
		// Later calls return the cached list without rescanning, so new files appear only after
		// buildPhotoList runs again.
		if (photoList == null) {
			buildPhotoList(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		}
		return photoList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	/**
	 * Builds a photo list from the given root device directory.
	 * @param root the root to scan
	 */
	public void buildPhotoList(final File root) {
		// On a JSONException the cached list keeps its previous value, which is null on a first
		// build.
		try {
			final JSONObject photos = new JSONObject();
			final JSONObject photosRoot = new JSONObject();
			photos.put("photos", photosRoot);
			final JSONArray items = new JSONArray();
			scanDirectory(root, items);
			// The result is always one page holding every item; for example, 42 images give page 1
			// of 1, perpage 42 and total 42.
			photosRoot.put("page", 1);
			photosRoot.put("pages", 1);
			photosRoot.put("perpage", items.length());
			photosRoot.put("total", items.length());
			photosRoot.put("photo", items);
			photoList = (PhotoList) PhotoUtils.createPhotoList(photos);
		} catch (final JSONException e) {
			InflikrApp.reportException(e);
		}
	}

	/**
	 * The photo list.
	 */
	private PhotoList photoList;

	/**
	 * Scan the given directory and its sub-directories using {@link File}.
	 * @param root the root directory
	 * @param json the output json array
	 * @throws JSONException on error
	 */
	@SuppressLint("DefaultLocale")
	public void scanDirectory(final File root, final JSONArray json) throws JSONException {
		AppLogger.logDebug("InflikrDeviceManager", "Processing : " + root.getPath());
		// An unreadable directory adds nothing and is not descended into.
		if (root.canRead()) {
			final List<File> subdir = new ArrayList<>();

			final File[] items = root.listFiles();
			// Case-insensitive name order puts "b.jpg" before "C.jpg", and images keep this order
			// in the JSON.
			Arrays.sort(items, new NameFileComparator(IOCase.INSENSITIVE));
			for (int i = 0; i < items.length; i++) {
				if (items[i].isDirectory()) {
					// Only directories named exactly ".thumbnails" are skipped.
					if (!".thumbnails".equals(items[i].getName())) {
						subdir.add(items[i]);
					}
				} else {
					// The name is lowercased first, so "IMG.JPG" matches, while ".jpeg" files are
					// logged and skipped.
					if (items[i].getName().toLowerCase().endsWith(".jpg") || items[i].getName().toLowerCase().endsWith(".png")) {
						final JSONObject photo = new JSONObject();
						// An id is derived from the path; for example, "/sdcard/DCIM/My Pic.jpg"
						// becomes "_sdcard_DCIM_My_Pic.jpg".
						photo.put("id", items[i].getPath().replace("/", "_").replace(" ", "_"));
						photo.put("owner", "device");
						photo.put("ownername", "device");
						photo.put("secret", "none");
						photo.put("url_m", "http://127.0.0.1");
						photo.put("server", items[i].getPath());
						photo.put("farm", "none");
						photo.put("title", items[i].getName());

						final long start = System.currentTimeMillis();
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inDensity = (int) InflikrApp.getScreenDensity();
						// Bounds-only decoding fills outWidth and outHeight without allocating a
						// bitmap.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(items[i].getPath(), opts);

						photo.put("width_m", opts.outWidth);
						photo.put("height_m", opts.outHeight);

						AppLogger.logDebug("InflikrDeviceManager", "Computing : " + items[i].getPath() + " " + opts.outWidth + "x"
								+ opts.outHeight + " in " + (System.currentTimeMillis() - start));

						json.put(photo);
					} else {
						AppLogger.logDebug("InflikrDeviceManager", "Not an image : " + items[i].getPath());
					}
				}
			}

			// Subdirectories are scanned only after all files here, so a folder's own images come
			// before those of its subfolders.
			for (final File f : subdir) {
				scanDirectory(f, json);
			}
		}
	}

}
