package kr.dratelio.view;

/**
 * Runs once the lightbox has finished opening: the details take the state detailsPhase gives
 * them, and the photo and its neighbours load at the lightbox quality, since the bitmaps taken
 * from the stream cells are only previews.
 */
final class ShowListener implements Runnable {

    final InflikrLightboxView lightbox;

    ShowListener(InflikrLightboxView lightbox) {
        this.lightbox = lightbox;
    }

    @Override
    public void run() {
        // The lightbox may have closed before this runs. In that case nothing is updated or
        // loaded.
        if (lightbox.isShowing()) {
            lightbox.updateDetailsVisibility();
            lightbox.loadMedium(lightbox.currentPhoto);
            lightbox.loadMedium(lightbox.nextPhoto);
            lightbox.loadMedium(lightbox.prevPhoto);
        }
    }
}
