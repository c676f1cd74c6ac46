// Stand-in for the shut-down Dropbox v1 client library (com.dropbox.client2).
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);

	public long progressInterval() {
		return 500;
	}
}
