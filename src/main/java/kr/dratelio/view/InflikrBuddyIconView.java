/*
 * Shows a user's buddy icon in an ImageView, using resources shared by every instance through
 * static fields. initResources creates the shared download pool, bitmap cache and placeholder
 * bitmaps once, and setUser calls it before using any of them. setUser then shows the transparent
 * placeholder and starts a BuddyIconTask that targets this view.
 */
package kr.dratelio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.googlecode.lantevel.people.User;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.NamedThreadFactory;
import kr.dratelio.cache2.RejectedTaskHandler;
import kr.dratelio.dragdrop.DragAndDropListener;
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.storage.DeviceManager;

/**
 * Downloads and sets the user's buddy icon
 *
 */
public class InflikrBuddyIconView extends ImageView {

	/**
	 * Shared by all instances; null until initResources runs.
	 */
	public static BitmapCache buddyCache;

	/** Executor for buddy icon downloads */
	public static Executor buddyExecutor;

	/**
	 * 48x48 fully transparent placeholder, shown while an icon loads.
	 */
	public static Bitmap transparentBitmap;

	/**
	 * 1x1 ALPHA_8 bitmaps, created once and shared.
	 */
	public static Bitmap errorBitmap;

	public static Bitmap emptyBitmap;

	/**
	 * The user currently bound; setUser compares against it to skip reloading the same user.
	 */
	User user;

	public InflikrBuddyIconView(Context context) {
		super(context);
		init();
	}

	public InflikrBuddyIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InflikrBuddyIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor runs this, so each icon gets a drag-and-drop touch listener.
	 */
	private void init() {
			setOnTouchListener(new DragAndDropListener());
	}

	/**
	 * The device and Dropbox pseudo-users are ignored and leave the current icon untouched.
	 * Setting the same user again is a no-op. The context must be an InflikrActivity because of
	 * the casts.
	 */
	public void setUser(User user) {
		// reject special accounts
		if (user == DeviceManager.deviceUser || user == PhotoListTask.dropboxUser) {
			return;
		}
		if (user != this.user) {
			initResources((InflikrActivity)getContext());
			this.user = user;

			setImageBitmap(transparentBitmap);

			// From Honeycomb on, the task runs on the shared pool, which only exists from that API
			// level. Older versions use the task's default execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new BuddyIconTask((InflikrActivity)getContext(), user, this).executeOnExecutor(buddyExecutor);
			} else {
				new BuddyIconTask((InflikrActivity)getContext(), user, this).execute();
			}
		}
	}


	/**
	 * Idempotent: each resource is built only while its field is still null. The pool has as many
	 * core and maximum threads as there are processors, a queue bounded at 50 tasks, and a handler
	 * for tasks that find it full.
	 */
	@SuppressLint("NewApi")
	static public void initResources(Context inflikrContext) {
		// buddy icon
		if (buddyExecutor == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			buddyExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50), new NamedThreadFactory("dlbuddy"), new RejectedTaskHandler("InflikrBuddyIconView.buddy"));
		}
		if (buddyCache == null) {
			buddyCache = new BitmapCache(25, true, "buddy");
		}
		if (transparentBitmap == null) {
	        transparentBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(transparentBitmap);
	        android.graphics.Paint paint = new android.graphics.Paint();
	        // CLEAR mode wipes every pixel the rectangle covers, leaving the whole bitmap
	        // transparent.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawRect(0, 0, 48, 48, paint);
		}
		if (errorBitmap == null) {
			errorBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
		}
		if (emptyBitmap == null) {
			emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
		}
	}

	public User getUser() {
		return user;
	}


}
