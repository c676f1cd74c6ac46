/*
 * Image request for the full-size bitmap of the lightbox's current photo. If the photo is no
 * longer current, or the result is null, has no bitmap or is a placeholder, the request only
 * clears originalLoading. A bitmap under 2048 px on both sides, such as 2000x1500, becomes the
 * centre bitmap directly; a larger one, such as 2048x1000, is split into tiles. A redraw is posted
 * in either case.
 */
package kr.dratelio.view;

import android.graphics.Bitmap;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;

class PhotoBitmapLoadCallback extends ImageRequest {

    final InflikrLightboxView lightbox;
    final Photo photo;
    
    PhotoBitmapLoadCallback(InflikrLightboxView lightbox, BitmapCache cache, ImageRequest2 parent, Object requester, Photo photo) {
        super(cache, parent, requester);
        
        this.lightbox = lightbox;
        this.photo = photo;
    }
    
    @Override
    protected boolean accepts(Object requester) {
        return requester == lightbox.currentPhoto;
    }

    @Override
    protected void onResult(LoadResult result) {
        // originalLoading is cleared only on this rejection path; a successful load leaves it as
        // it was.
        if (lightbox.currentPhoto != photo || result == null || result.getBitmap() == null || result.isPlaceholder()) {
            lightbox.originalLoading = false;

            return;
        }
        
        Bitmap bitmap = result.getBitmap();
        
        // Check bitmap is not too large
        if (bitmap.getWidth() < 2048 && bitmap.getHeight() < 2048) {
            // Set current bitmap (fast)
            lightbox.centerBitmap = bitmap;
            ViewUtils.getMainHandler().post(lightbox.redrawRunnable);
        }
        else {
            // Too large to use directly (slow)
            lightbox.createTiles(bitmap);
                
            ViewUtils.getMainHandler().post(lightbox.redrawRunnable);
        }
    }

}
