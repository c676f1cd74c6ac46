/*
 * Runs off the main thread; when the disk cache total exceeds 100 MB, it deletes the oldest listed
 * files until 20 MB are freed.
 */
package kr.dratelio.cache2;

import java.io.File;

class CacheTrimTask implements Runnable {

	final DiskCache diskCache;
	final File cacheDir;
	
	CacheTrimTask(DiskCache diskCache, File cacheDir) {
		this.diskCache=diskCache;
		this.cacheDir=cacheDir;
	}

	@Override
	public void run() {
		if(diskCache.totalBytes > 100 * 1048576) //stay under 100 mb
			diskCache.evict(cacheDir, 20 * 1048576 /*remove 20mb*/);
	}
	
}
