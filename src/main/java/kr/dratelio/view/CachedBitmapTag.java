package kr.dratelio.view;

import kr.dratelio.download.ImageSize;

/**
 * View tag holding a cached bitmap entry together with its image size.
 */
public class CachedBitmapTag {

	ImageSize size;
	private LoadResult bitmapEntry;

	/**
	 * Neither argument is checked, so either may be null.
	 */
	public CachedBitmapTag(LoadResult bitmapEntry, ImageSize size) {
		this.bitmapEntry = bitmapEntry;
		this.size = size;
	}

	public ImageSize getSize() {
		return size;
	}
}
