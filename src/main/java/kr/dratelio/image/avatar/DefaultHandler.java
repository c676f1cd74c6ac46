/*
 * Image request tied to a photo list adapter. It overrides only accepts and leaves result handling
 * to ImageRequest.
 */
package kr.dratelio.image.avatar;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.adapter.PhotoListAdapter;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;

public class DefaultHandler extends ImageRequest {

	public DefaultHandler(Object view, BitmapCache cache, ImageRequest2 img, Object contextObject) {
		super(view, cache, img, contextObject);
	}

	@Override
	protected boolean accepts(Object contextObject) {
		// Without an adapter, nothing is accepted.
		if (view != null) {
			Photo photo = (Photo)contextObject;
			PhotoListAdapter adapter = (PhotoListAdapter)view;
			Photo current = adapter.getCurrentPhoto();
			// Accepts only photos positioned after the adapter's current photo. For example, with
			// the current photo at position 10, position 11 is accepted but 10 and 9 are not. A
			// null current photo or a null photo is rejected.
			return current != null && photo != null && photo.getPosition() > current.getPosition();
		}
		return false;
	}

}
