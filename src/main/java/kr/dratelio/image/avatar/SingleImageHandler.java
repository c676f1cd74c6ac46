/*
 * Loads a photo owner's avatar for a single image view. It keeps the bitmap only while the view
 * still shows the photo this request was made for, compared by identity.
 */
package kr.dratelio.image.avatar;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.view.LoadResult;
import kr.dratelio.view.InflikrSingleImageView;

public class SingleImageHandler extends ImageRequest {

	public SingleImageHandler(Object view, BitmapCache cache, ImageRequest2 img, Object contextObject) {
		super(view, cache, img, contextObject);
	}

	@Override
	protected boolean accepts(Object contextObject) {
		// Check that the view hasn't changed photo
		if (view != null)
			return this.extra == ((InflikrSingleImageView) view).getPhoto();
		
		return false;
	}

	@Override
	protected void onResult(LoadResult result) {
		if (result != null) {
			// Unlike the detail handler, the bitmap is set directly on the thread calling
			// onResult, with no post. A null bitmap inside a non-null result is passed through as
			// is.
			if (this.extra == ((InflikrSingleImageView) view).getPhoto()) { 
				((InflikrSingleImageView)this.view).setBitmapAvatar(result.getBitmap());
			}
		}
	}

	@Override
	public void onError(Throwable error) {
		// extra is cast to Photo to name its owner in the log; the view is left untouched.
		AppLogger.logError("DownloadAndCacheForSingleImageView", "Avatar not downloaded " +  ((Photo)extra).getOwner(), error);
	}

}
