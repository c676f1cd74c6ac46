package kr.dratelio.download;

/**
 * Receives progress events for downloads, raised through the ImageDownloader.fire methods.
 */
public interface DownloadListener {
    
    public void onStart(ImageRequest2 request);
    
    public void onError(ImageRequest2 request, Throwable throwable);
    
    public void onFinish(ImageRequest2 request);
    
    public void onFailure(ImageRequest2 request, Throwable throwable);

    public void onCancel(ImageRequest2 request);
}
