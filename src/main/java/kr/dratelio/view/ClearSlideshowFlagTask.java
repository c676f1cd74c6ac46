package kr.dratelio.view;

/**
 * Posted so that slideshowTapPending drops after a delay.
 */
class ClearSlideshowFlagTask implements Runnable {

    final InflikrLightboxView lightbox;
    
    ClearSlideshowFlagTask(InflikrLightboxView lightbox) {
        this.lightbox = lightbox;
    }
    
    @Override
    public void run() {
        lightbox.slideshowTapPending = false;
    }

}
