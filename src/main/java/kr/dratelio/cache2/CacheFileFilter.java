/*
 * Used for side effects while listing the cache directory: each name adds its file size to the
 * disk cache total and its interned absolute path to the shared list, then is rejected.
 */
package kr.dratelio.cache2;

import java.io.File;
import java.io.FilenameFilter;

class CacheFileFilter implements FilenameFilter {
	
	final DiskCache diskCache;
	CacheFileFilter(DiskCache diskCache) {
		this.diskCache=diskCache;
	}

	@Override
	public boolean accept(File dir, String filename) {
		File afile = new File(dir, filename);
		diskCache.totalBytes += afile.length();
		String filePath = afile.getAbsolutePath();
		DiskCache.filePaths.add(filePath.intern());
		return false;
	}
}
