package kr.dratelio.download;

/**
 * Receives progress events for downloads, raised through the ImageDownloader.fire methods.
 */
public interface DownloadListener {
    
    public void onStart(DownloadRequest request);
    
    public void onError(DownloadRequest request, Throwable throwable);
    
    public void onFinish(DownloadRequest request);
    
    public void onFailure(DownloadRequest request, Throwable throwable);

    public void onCancel(DownloadRequest request);
}
