package kr.dratelio.view;

import android.graphics.Bitmap;

import kr.dratelio.download.ImageRequest2;

/**
 * Result of an image load: the request, the bitmap and the load duration.
 */
public class LoadResult {

	private ImageRequest2 source;

	private Bitmap bitmap;

	/**
	 * May be null. getDuration then reports 0.
	 */
	private Long duration;

	public LoadResult(ImageRequest2 source, Bitmap bitmap, Long duration) {
		super();
		this.source = source;
		this.bitmap = bitmap;
		this.duration = duration;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public ImageRequest2 getSource() {
		return source;
	}

	public ImageRequest2 getRequest() {
		return source;
	}

	/**
	 * @return true for results not downloaded for a request: error bitmaps, disk hits and markers
	 */
	public boolean isPlaceholder() {
		return source == null;
	}

	public long getDuration() {
		return duration == null ? 0 : duration;
	}

	/**
	 * @return true, if the request's current URL is different from its original one
	 */
	public boolean isUrlChanged() {
		// False when there is no source or no current URL.
		return source != null && source.getUrl() != null && !source.getUrl().equals(source.getOriginalUrl());
	}
}
