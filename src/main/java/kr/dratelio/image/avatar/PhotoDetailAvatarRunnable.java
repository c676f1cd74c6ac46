/*
 * Posted by PhotoDetailHandler onto the detail view's thread. It sets the avatar bitmap only if
 * the view still shows the same photo object, checked by identity; otherwise it logs that the host
 * has moved on.
 */
package kr.dratelio.image.avatar;

import kr.dratelio.cache2.AppLogger;
import kr.dratelio.view.LoadResult;
import kr.dratelio.view.InflikrPhotoDetailView;

class PhotoDetailAvatarRunnable implements Runnable {
	
	final PhotoDetailHandler owner;
	final Object photo;
	final InflikrPhotoDetailView host;
	final LoadResult result;

	PhotoDetailAvatarRunnable(PhotoDetailHandler owner, final Object photo, InflikrPhotoDetailView photoView, LoadResult result) {
		this.owner = owner;
		this.photo = photo;
		this.host = photoView;
		this.result = result;
	}

	@Override
	public void run() {
		// The view may show another photo by now
		if (photo == host.getPhoto()) {
			// result is non-null here, since PhotoDetailHandler posts only non-null results.
			host.setBitmapAvatar(this.result.getBitmap());
		} else {
			AppLogger.logDebug("DownloadAndCacheForPhotoDetail", "Host is gone " + host.getPhoto() + " " + photo);
		}
	}
}
