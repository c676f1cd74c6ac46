/*
 * Receives lightbox photo loads for the current, previous or next photo, stores each bitmap in the
 * matching slot and then posts a redraw. Non-placeholder results report their load timing. Loads
 * of sizes smaller than Large feed an adaptive-quality average that can raise or lower the
 * lightbox's quality. For the current photo it also makes sure centerRect exists and may push the
 * bitmap to Airplay.
 */
package kr.dratelio.view;

import android.graphics.RectF;
import android.view.Gravity;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.InflikrApp;
import kr.dratelio.RemoteConfig;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;
import kr.dratelio.airplay.Airplay;

class PhotoLoadCallback extends ImageRequest {

    final InflikrLightboxView lightbox;
    final long requestTime;
    final ImageSize sizeType;
    final Photo photo;
    final boolean forceRedraw;
        
    PhotoLoadCallback(InflikrLightboxView lightbox, BitmapCache cache, ImageRequest2 parent, Object requester, long requestTime, ImageSize sizeType, Photo photo, boolean forceRedraw) {
        super(cache, parent, requester);
        
        this.lightbox = lightbox;
        this.requestTime = requestTime;
        this.sizeType = sizeType;
        this.photo = photo;
        this.forceRedraw = forceRedraw;
    }
    
    @Override
    protected boolean accepts(Object requester) {
        // Accepts any of the three photos the lightbox holds, compared by identity.
        return requester == lightbox.currentPhoto || requester == lightbox.prevPhoto || requester == lightbox.nextPhoto;
    }
    
    @Override
    protected void onResult(LoadResult result) {
        if (result == null) {
            return;
        }
        
        if (!result.isPlaceholder()) {
            InflikrApp.sendTiming("inflikr", System.currentTimeMillis() - requestTime, "LightboxPhotoLoading", String.valueOf(sizeType));
        }
        
        // Only sizes ordered before Large in ImageSize count toward the loading-speed average.
        if (sizeType.ordinal() < ImageSize.Large.ordinal()) {
            trackLoadingSpeed(result);
        }
        
        // The three slot checks are independent, so a photo object held in more than one slot
        // fills each of them.
        if (photo == lightbox.nextPhoto) {
            lightbox.nextBitmap = result.getBitmap();
        }
        
        if (photo == lightbox.currentPhoto) {
            if (lightbox.centerRect == null) {
                lightbox.centerRect = new RectF();
            }
            
            // Compared before centerBitmap is replaced; a redraw is forced only when unchanged or
            // forceRedraw is set.
            boolean changed = lightbox.centerBitmap != lightbox.placeholderBitmap;
            
            lightbox.centerBitmap = result.getBitmap();
            
            // Airplay receives the bitmap when forceRedraw is set or when the centre previously
            // held the placeholder bitmap.
            if (forceRedraw || !changed) {
                Airplay.pushPhoto(lightbox.currentPhoto, lightbox.centerBitmap, Gravity.CENTER);
            }
        }
        
        if (photo == lightbox.prevPhoto) {
            lightbox.prevBitmap = result.getBitmap();
        }
        
        ViewUtils.getMainHandler().post(lightbox.redrawRunnable);
    }

    public void trackLoadingSpeed(LoadResult result) {
        if (InflikrApp.getLayout((InflikrActivity) lightbox.getContext(), null) == null) {
            // Don't track if not ready
            return;
        }
        
        if (!RemoteConfig.isAdaptiveQuality()) {
            return;
        }
        
        // Update image loading speed
        if (!result.isPlaceholder() && result.getDuration() > 0) {
            lightbox.durationSum += result.getDuration();
            lightbox.durationCount++;
            
            // The average is taken on the 21st sample, after which both totals reset. For example,
            // 21 loads summing 42000 give an average of 2000 by integer division, which is then
            // compared with the remote maximum and minimum photo times.
            if (lightbox.durationCount > 20) {
                long avg = lightbox.durationSum / lightbox.durationCount;
                
                lightbox.durationSum = 0;
                lightbox.durationCount = 0;
                
                if (avg > RemoteConfig.getMaxPhotoTime()) {
                    // lower quality
                    lightbox.decreaseQuality();
                }
                else if (avg < RemoteConfig.getMinPhotoTime()) {
                    // raise quality
                    lightbox.increaseQuality();
                }
            }
        }
    }

    @Override
    public void onError(Throwable result) {
        AppLogger.logError("InflikrLighboxView", "Bitmap for sharing not downloaded", result);
    }

}
