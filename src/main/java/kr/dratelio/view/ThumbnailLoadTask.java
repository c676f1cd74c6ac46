/*
 * Image request for an activity item's thumbnail. It accepts results only while the item still
 * holds the same photo object. Each non-null result is posted to the handler from
 * ViewUtils.getMainHandler, where ThumbnailBitmapUpdater applies it after a second photo check.
 */
package kr.dratelio.view;

import android.graphics.Bitmap;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;

class ThumbnailLoadTask extends ImageRequest {
	final InflikrActivityItemView itemView;
	final Photo photo;

	ThumbnailLoadTask(InflikrActivityItemView itemView,
			BitmapCache cache,
			ImageRequest2 parent,
			Object key,
			Photo photo) {
		super(cache, parent, key);
		this.itemView = itemView;
		this.photo = photo;
	}

	@Override
	protected boolean accepts(Object object) {
		return object == itemView.photo;
	}

	@Override
	protected void onResult(LoadResult result) {
		if (result != null) {
			Bitmap bitmap = result.getBitmap();
			ViewUtils.getMainHandler().post(new ThumbnailBitmapUpdater(this, bitmap));
		}
	}
}
