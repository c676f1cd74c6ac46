/*
 * Loads a user's buddy icon into an InflikrBuddyIconView through the shared buddyCache,
 * downloading it on a miss. doWork binds a user, shows a cached bitmap or a transparent
 * placeholder, and cancels the task on a hit. loadIcon repeats the lookup and downloads, and
 * showIcon applies its result. Each stage compares the view's user with the task's user by
 * reference, so a view rebound to another user is left alone.
 */
package kr.dratelio.view;

import com.googlecode.lantevel.people.User;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest2;

import org.apache.http.conn.ConnectTimeoutException;

class BuddyIconTask extends InflikrTask {
	User user;
	InflikrBuddyIconView iconView;
	private String cacheKey;
	LoadResult cachedIcon;

	@Override
	protected Object runInBackground(Object[] params) {
		// Copies params into a String[] for loadIcon; copyOf throws ArrayStoreException if an
		// element is not a String.
		return loadIcon(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void deliverResult(Object result) {
		showIcon((LoadResult) result);
	}
	@Override
	protected String getName() {
		return "LoadBuddyIcon";
	}
			
	public BuddyIconTask(InflikrActivity aContext, User aUser, InflikrBuddyIconView aIconView) {
		super(aContext);
		this.user = aUser;
		this.iconView = aIconView;
	}

	@Override
	protected void doWork() {
		try {
			// With neither the view nor the task bound to a user, both take the signed-in app
			// user. If there is none, user stays null and user.getId() below throws the
			// NullPointerException caught at the end.
			if (iconView.getUser() == null && user == null) {
				if (InflikrApp.getUser() != null) {

					user = InflikrApp.getUser();
					iconView.user = user;
				}
			}
			if (iconView.getUser() == user) {
				cacheKey = "user" + user.getId();
				cachedIcon = InflikrBuddyIconView.buddyCache.get(cacheKey, false, false);
				if (cachedIcon == null) {
					iconView.setImageBitmap(InflikrBuddyIconView.transparentBitmap);
				} else {
					iconView.setImageBitmap(cachedIcon.getBitmap());
					// A cache hit needs no download, so the task is cancelled once the cached
					// bitmap is shown.
					cancel();
				}
			}
		} catch (NullPointerException npe) {

			// Reached when user is null, for example with no signed-in user, so the view gets the
			// transparent placeholder.
			iconView.setImageBitmap(InflikrBuddyIconView.transparentBitmap);
		}
	}
	
	@Override
	protected void onAborted() {
		// A cache hit in doWork cancels the task; its key moves to the front of the LRU here, off
		// the UI thread. The key is null if doWork did not get that far.
		if (cacheKey != null)
			InflikrBuddyIconView.buddyCache.refresh(cacheKey);
	}
	
	protected LoadResult loadIcon(String... pParams) {
		LoadResult ret = null;
		try {
			if (iconView.getUser() == user) {
				// A second lookup with a different flag pair; a hit becomes the result and skips
				// the download below.
				cachedIcon = InflikrBuddyIconView.buddyCache.get("user" + user.getId(), true, true);
				if (cachedIcon != null) {
					ret = cachedIcon;
				}
			}
			// Downloads only when the cache gave nothing. A timeout gets one retry. Final failures
			// return emptyBitmap or errorBitmap with no source, and these are never cached.
			if (iconView.getUser() == user && cachedIcon == null) {
				// Read after each loadImage call to tell a timeout from other failures.
				ThreadLocal<Throwable> error = new ThreadLocal<Throwable>();
				final String BUDDYICON_URL = "http://www.flickr.com/buddyicons/"
					+ user.getId() + ".jpg";
				ret = ImageDownloader.loadImage(ImageRequest2.forUrl(BUDDYICON_URL, user.getId()), error);
				if (ret != null) {
					InflikrBuddyIconView.buddyCache.put("user" + user.getId(), ret);
				} else if ((error.get() instanceof InterruptedIOException)
						|| (error.get() instanceof ConnectTimeoutException)
						|| (error.get() instanceof SocketTimeoutException)) {
					// retry once after a timeout
					ret = ImageDownloader.loadImage(ImageRequest2.forUrl(BUDDYICON_URL, user.getId()), error);
					if (ret != null) {
						InflikrBuddyIconView.buddyCache.put("user" + user.getId(), ret);
					} else {
						ret = new LoadResult(null, InflikrBuddyIconView.emptyBitmap, null);
					}
				} else {
					
					ret = new LoadResult(null, InflikrBuddyIconView.errorBitmap, null);
				}
			}
		} catch (Throwable e) {
			// Any throwable, including the NullPointerException from a null user, gives null,
			// which showIcon ignores.
			InflikrApp.logException(e);
			ret = null;
		}
		return ret;
	}
	
	protected void showIcon(LoadResult bitmap) {
		// A null result, or a view now showing another user, leaves the view as doWork set it.
		if (bitmap != null && iconView.getUser() == user) {
			iconView.setImageBitmap(bitmap.getBitmap());
		}
	}
}
