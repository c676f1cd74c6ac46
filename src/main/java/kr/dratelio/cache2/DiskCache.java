/*
 * Tracks bitmap files in the app cache directory through a static, insertion-ordered list of
 * interned absolute paths and a running byte total. The first getInstance call builds the
 * singleton, which, when a context with a cache directory exists, seeds both by listing the
 * directory through CacheFileFilter and may then start a trim. store writes a JPEG, appends its
 * path and size, and checks the 100 MB limit again. Trimming runs CacheTrimTask on
 * InflikrBuddyIconView's executor, which calls evict to delete from the oldest end under the
 * static lock.
 */
package kr.dratelio.cache2;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.view.LoadResult;
import kr.dratelio.view.InflikrBuddyIconView;

import org.json.JSONObject;

public class DiskCache {

	private static volatile DiskCache instance=null;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM, dd, yyyy HH:mm:ss", Locale.US);
	protected static LinkedList<String> filePaths=null;
	static Object lock = new Object();
	long totalBytes = 0;
	public int fileCount = 0;

	private DiskCache() {
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		if (filePaths == null)
		{
			synchronized(lock) {
				if (filePaths == null) {
					filePaths = new LinkedList<String>();
					totalBytes=0;

					Context ctx=InflikrApp.getContext();
					if(ctx!=null && ctx.getCacheDir()!=null) {
						ctx.getCacheDir().list(new CacheFileFilter(this));
						AppLogger.logDebug("InflikrCacheDirManager", "File on disk " + filePaths.size());
						trimIfNeeded();
					}
				}
			}
		}
		fileCount=filePaths.size();
	}

	public static DiskCache getInstance() {
		if (instance == null) {
			synchronized(lock) {
				if (instance == null) {
					instance = new DiskCache();
				}
			}
		}
		return instance;
	}

	private void trimIfNeeded() {
		final int mb = 1048576; //for mb code
		long max = mb * 100; //100mb max for disk caching.
		Context ctx=InflikrApp.getContext();
		// A trim is only scheduled when the app context is an InflikrActivity, which initResources
		// receives; otherwise nothing happens here.
		if(this.totalBytes>max && ctx instanceof InflikrActivity) {
			InflikrActivity activity=(InflikrActivity)ctx;
			File cacheDir = InflikrApp.getContext().getCacheDir();
			InflikrBuddyIconView.initResources(activity);
			InflikrBuddyIconView.buddyExecutor.execute(new CacheTrimTask(this, cacheDir));
		}
	}

	/**
	 * Deletes files from the start of filePaths, the oldest stored, until at least toFree bytes
	 * are freed or the list runs out.
	 */
	final void evict(File cacheDir, long toFree) {
		
		//accumulate list of files to delete
		long currentSize = 0;
		// Counts visited entries so the same number can be dropped from the head; e.g. with toFree
		// 20 MB and files of 8 MB each, three are deleted, count is 3 and the total falls by 24
		// MB. A file that fails to delete still leaves the list, but its size stays in the total.
		int count=0;
		
		synchronized(lock) {

			Iterator<String> iterator = filePaths.iterator();
			while(iterator.hasNext()) {
				File f = new File(iterator.next());
				count++;
				if(f.exists()) {
					long fsize = f.length();
					if(f.delete()) {
						currentSize += fsize;
					}
				}
				if(currentSize>=toFree)
					break;
			}
			
			// Removes from the head as many entries as were visited, deleted or already gone.
			for(int i=0;i<count;i++)
			{
				filePaths.removeFirst();
			}
			
			this.totalBytes-=currentSize;
		}
	}

	public boolean contains(File f) {
		synchronized(lock) {
			return filePaths.contains(f.getAbsolutePath().intern());
		}
	}

	public void store(String key, LoadResult ci) {
		File f = new File(InflikrApp.getContext().getCacheDir(), key);
		// A key already listed is not rewritten, so the first bitmap stored under a key stays on
		// disk.
		if(contains(f))
			return;

		try {
			FileOutputStream ostream = new FileOutputStream(f);
			try {
				// The stream is closed even if compression throws; any failure is reported and the
				// file is not listed.
				ci.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, ostream);
			} finally {
				ostream.close();
			}
			synchronized(lock) {
				totalBytes += f.length();
				filePaths.add(f.getAbsolutePath().intern());
			}
			trimIfNeeded();
		}
		catch (Exception ex) {
			InflikrApp.reportException(ex);
		}
	}

	public void onResponse(String key, String[] args, JSONObject response) {
	}
}
