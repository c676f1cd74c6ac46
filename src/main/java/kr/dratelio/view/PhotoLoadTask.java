/*
 * Loads one photo's bitmap into an InflikrSingleImageView using task objects reused from a static
 * pool. obtain takes a pooled task or makes one, and execute then runs prepareImage on the calling
 * thread. prepareImage picks the image size and cache key, and may show a cached or placeholder
 * image or cancel the load. If the task is not cancelled it runs on hiResExecutor, where
 * loadBitmap reads the cache or downloads and stores the image. The task then posts
 * publishRunnable to the main handler, where onBitmapLoaded sets the view's image and tag and
 * returns the task to the pool.
 */
package kr.dratelio.view;

import android.widget.ListView;

import com.googlecode.lantevel.photos.IconPhoto;
import com.googlecode.lantevel.photos.Photo;

import java.util.LinkedList;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.LayoutMode;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageQuality;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;

class PhotoLoadTask implements Runnable {
	/** pool of recycled tasks */
	private static LinkedList<PhotoLoadTask> pool = new LinkedList<PhotoLoadTask>();

	InflikrActivity activity;
	Photo photo;
	InflikrSingleImageView view;
	boolean prefetch;
	LoadResult result;
	/**
	 * loadBitmap returns this same field, so after run, result and bitmapEntry refer to the same
	 * entry.
	 */
	LoadResult bitmapEntry;
	/* the size of the image to load */
	ImageSize size;
	/**
	 * Combines the size's string form with the photo id, so the same photo at different sizes gets
	 * separate cache entries.
	 */
	String cacheKey;

	/**
	 * Created once for each task object and reused each time the task comes back from the pool.
	 */
	Runnable publishRunnable = new PhotoLoadPublishRunnable(this);

	private boolean cancelled;

	private PhotoLoadTask() {
	}

	public static PhotoLoadTask obtain(final InflikrActivity activity,
			final Photo photo,
			final InflikrSingleImageView view, boolean prefetch) {
		PhotoLoadTask task = null;
		// The check outside the lock skips locking when the pool looks empty. It is repeated under
		// the lock because another thread may have taken the last task in between.
		if (pool.size() > 0) {
			synchronized (PhotoLoadTask.class) {
				if (pool.size() > 0) {
					task = pool.poll();
				}
			}
		}
		if (task == null) {
			task = new PhotoLoadTask();
		}
		task.init(activity, photo, view, prefetch);
		return task;
	}

	private void init(final InflikrActivity activity,
			final Photo photo,
			final InflikrSingleImageView view, boolean prefetch) {
		this.activity = activity;
		this.photo = photo;
		this.view = view;
		this.prefetch = prefetch;
	}

	/**
	 * Drops the activity, photo, view and bitmap references so a pooled task does not keep them,
	 * then returns this task to the pool under the same class lock that obtain uses.
	 */
	private void recycle() {
		activity = null;
		size = null;
		photo = null;
		view = null;
		prefetch = false;
		bitmapEntry = null;
		synchronized (PhotoLoadTask.class) {
			pool.add(this);
		}
	}

	protected void prepareImage() {
		boolean hires;
		// A prefetch for a view still showing this photo sizes the image from the view's photo
		// info. Otherwise the view is cleared and bound again below.
		if (InflikrApp.isShowingPhoto(view, photo) && prefetch) {
			size = InflikrApp.selectImageSize(activity, view.getPhotoInfo().getSize());
			hires = true;
			// A photo with a left or right neighbour for the current orientation keeps its size.
			// Without one, a Small size is raised to Medium.
			if (photo.getLeft(InflikrApp.getOrientation()) != null || photo.getRight(InflikrApp.getOrientation()) != null) {
				hires = false;
			}
			if (hires && size == ImageSize.Small)
				size = ImageSize.Medium;
		} else {
			view.setImageBitmap(null);
			view.setTag(null);

			// Clears the old image and tag before binding, so a reused view does not show its
			// previous photo. The list-mode flag is true only when an activity exists and its
			// adapter is in List mode.
			view.bind(photo, view.getPosition(), activity != null && activity.getStreamAdapter().getLayoutMode() == LayoutMode.List, activity);
			size = view.getPhoto() instanceof IconPhoto ? ImageSize.Thumbnail
					: InflikrApp.selectImageSize(activity, null);
		}

		cacheKey = size + "_photo_" + photo.getId();
		// The cache lookup, placeholders and scroll-speed cancels all run only when a bitmap cache
		// exists and the chosen size is cacheable.
		if (InflikrSingleImageView.bitmapCache != null && InflikrApp.isCacheable(size)) {
			// This lookup is skipped while the lightbox is showing, so bitmapEntry keeps the null
			// left by recycle or by a new task.
			if (!InflikrLightboxView.getInstance().isShowing())
				bitmapEntry = InflikrSingleImageView.bitmapCache.get(cacheKey, false, false);
			if (bitmapEntry != null) {
				view.setImageBitmap(bitmapEntry.getBitmap());
				view.setTag(new CachedBitmapTag (bitmapEntry, size));
				// Already cached, nothing left to load
				cancel();
			} else {
				// On a miss while the lightbox is showing, the cell layout's bitmap for this
				// photo, if any, is shown until the load finishes.
				if (InflikrLightboxView.getInstance().isShowing()) {
					InflikrCellLayout currentLayout = activity.getStreamAdapter().findCellLayout(photo);
					if (currentLayout != null) {
						if (currentLayout.getBitmapFor(photo) != null) {
							view.setImageBitmap(currentLayout.getBitmapFor(photo));
						}
					}
				} else if (size == ImageSize.Thumbnail
								|| ((size == ImageSize.Small
										&& activity.getStreamView() instanceof ListView))) {
					// A Thumbnail, or a Small image in a ListView stream, gets the empty drawable
					// as a placeholder.
					view.setImageDrawable(InflikrSingleImageView.emptyDrawable);
				}
			}
			// Skip non-prefetch loads once the scroll speed passes the
			// threshold for the current layout mode
			if (!prefetch && !InflikrLightboxView.getInstance().isShowing()) {
				// At a scroll speed of 25, a List layout cancels (above 10) while any other layout
				// still loads (below 40).
				if (InflikrApp.getScrollSpeed() > 10f && activity.getStreamAdapter().getLayoutMode() == LayoutMode.List) {
						cancel();
				} else if (InflikrApp.getScrollSpeed() >= 40f && activity.getStreamAdapter().getLayoutMode() != LayoutMode.List) {
					cancel();
				}
			}
		}
	}

	private void cancel() {
		cancelled = true;
	}

	public static ImageRequest2 createRequest(final Photo photo,
			final ImageSize size) {
		ImageRequest2 request = null;
		// Each of the four listed sizes maps to a request for that size at Greater quality. Any
		// other size leaves the request null.
		switch (size) {
		case Thumbnail:
			request = ImageRequest2.forPhoto(photo, ImageSize.Thumbnail, ImageQuality.Greater);
			break;
		case Small:
			request = ImageRequest2.forPhoto(photo, ImageSize.Small, ImageQuality.Greater);
			break;
		case Small2:
			request = ImageRequest2.forPhoto(photo, ImageSize.Small2, ImageQuality.Greater);
			break;
		case Medium:
			request = ImageRequest2.forPhoto(photo, ImageSize.Medium, ImageQuality.Greater);
			break;
		}

		return request;
	}

	/**
	 * Runs on the executor thread and does not read its arguments. It works only while the view
	 * still shows this photo and a cache exists: it checks the cache again, then downloads on a
	 * miss and stores the result if the size is cacheable.
	 */
	protected LoadResult loadBitmap(String... imageRequests) {
		if (InflikrApp.isShowingPhoto(view, photo)
				&& InflikrSingleImageView.bitmapCache != null) {
			if (InflikrApp.isCacheable(size)) {
				bitmapEntry = InflikrSingleImageView.bitmapCache.get(cacheKey,
						true, true);
			}
			if (bitmapEntry == null) {
				ImageRequest2 request = createRequest(photo, size);

				bitmapEntry = ImageDownloader.loadImage(request, null);
				if (bitmapEntry != null) {
					if (InflikrApp.isCacheable(size)) {
						if (InflikrSingleImageView.bitmapCache != null) {
							InflikrSingleImageView.bitmapCache.put(cacheKey,
									bitmapEntry);
						}
					}
				} else {
					// Show the error bitmap unless prefetching
					if (!prefetch) {
						// The error bitmap is returned but never stored in the cache.
						bitmapEntry = new LoadResult(null, InflikrSingleImageView.errorBitmap, null);
					}
				}
			}
		}
		return bitmapEntry;
	}

	protected void onBitmapLoaded(LoadResult loaded) {
		try {
			// Skips an empty result, or a view that has since been bound to another photo, so a
			// recycled view is not given the wrong image.
			if (loaded == null || loaded.getBitmap() == null
					|| !InflikrApp.isShowingPhoto(view, photo)){
				return;
			}
			view.setTag(new CachedBitmapTag (loaded, size));

			view.setImageBitmap(loaded.getBitmap());
			if (!prefetch) {
				view.startFadeAnimation();
			}
		} finally {
			// Returns the task to the pool on every path, including the early return.
			recycle();
		}
	}

	/**
	 * prepareImage must run first, since it sets the size and cacheKey that loadBitmap reads and
	 * may cancel the task.
	 */
	public void execute() {
		prepareImage();
		if (!cancelled) {
			InflikrSingleImageView.hiResExecutor.execute(this);
		}
	}

	@Override
	public void run() {
		// Cancellation is checked before loading and again before posting, so a task cancelled
		// during the download publishes nothing.
		if (!cancelled) {
			result = loadBitmap();
			if (!cancelled) {
				ViewUtils.getMainHandler().post(publishRunnable);
			}
		}
	}
}
