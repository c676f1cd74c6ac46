/*
 * Loads a photo owner's avatar for the photo detail view. extra holds the photo the request was
 * made for. Both accepts and onResult compare it by identity with the view's current photo, so
 * results for a photo no longer shown are dropped. The bitmap is applied through a posted
 * PhotoDetailAvatarRunnable.
 */
package kr.dratelio.image.avatar;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.view.LoadResult;
import kr.dratelio.view.InflikrPhotoDetailView;

public class PhotoDetailHandler extends ImageRequest {

	public PhotoDetailHandler(Object view, BitmapCache cache, ImageRequest2 img, Object contextObject) {
		super(view, cache, img, contextObject);
	}

	@Override
	protected boolean accepts(Object contextObject) {
		// Check that the view (photo detail view) hasn't changed photo
		if (view != null)
			return this.extra == ((InflikrPhotoDetailView) view).getPhoto();
		
		return false;
	}

	@Override
	protected void onResult(LoadResult result) {
		if (result != null) {
			// Checked here and again inside the runnable, because the view may switch photos
			// between posting and running.
			if (this.extra == ((InflikrPhotoDetailView) view).getPhoto()) { 
				// Main thread runnable
				InflikrPhotoDetailView photoView = (InflikrPhotoDetailView) this.view;
				photoView.post(new PhotoDetailAvatarRunnable(this, this.extra, photoView, result));
			}
		}
	}

	@Override
	public void onError(Throwable error) {
		// extra is cast to Photo for the log message. On error, nothing is set on the view.
		AppLogger.logError("DownloadAndCacheForPhotoDetail", "Avatar not downloaded " +  ((Photo)extra).getOwner(), error);
	}

}
