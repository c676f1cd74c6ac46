/*
 * Runs on the main thread to put a downloaded user icon, cropped to a circle, on the header and to
 * tag the header with its user.
 */
package kr.dratelio.view;

import kr.dratelio.cache2.ViewUtils;

class HeaderIconSetRunnable implements Runnable {
        
    final HeaderUserIconCallback callback;
    final LoadResult result;
    
    HeaderIconSetRunnable(HeaderUserIconCallback callback, LoadResult result) {
        this.callback = callback;
        this.result = result;
    }
        
    @Override
    public void run() {
        // Skipped when there is no bitmap or the header now shows a different user object, so a
        // late download cannot land on the wrong header.
        if (result != null && result.getBitmap() != null && callback.user == callback.header.user) {
            callback.header.userImage.setImageBitmap(ViewUtils.makeCircular(result.getBitmap()));
            callback.header.setTag(callback.header.user);
        }
    }
}
