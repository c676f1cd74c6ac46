/*
 * Callbacks that ImageDownloader calls on every registered listener as an image download starts,
 * progresses, completes, hits an error or fails.
 */
package kr.dratelio.download;

public interface DownloadListener {
    
    public void onStart(ImageRequest2 request);
    
    public void onError(ImageRequest2 request, Throwable throwable);
    
    public void onProgress(ImageRequest2 request);
    
    public void onFailure(ImageRequest2 request, Throwable throwable);

    public void onComplete(ImageRequest2 request);
}
