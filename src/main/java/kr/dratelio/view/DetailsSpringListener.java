package kr.dratelio.view;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;

/**
 * Moves both detail panels with the spring; the panel's setY fades the lightbox overlay with it.
 */
final class DetailsSpringListener implements SpringListener {

    final InflikrLightboxView lightbox;

    DetailsSpringListener(InflikrLightboxView lightbox) {
        this.lightbox = lightbox;
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // Both panels get the same y, so they stay aligned whichever one is shown.
        float y = (float) spring.getCurrentValue();
        lightbox.detailView.setY(y);
        lightbox.alternateDetailView.setY(y);
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        // Resting at the status bar height means the details are collapsed.
        if (lightbox.detailView.getY() != lightbox.detailView.getStatusBarHeight()) {
            // Exact float compare: any other rest position, partway included, counts as shown.
            lightbox.onDetailsShown();
        } else {
            // Collapsed: only a redraw, no callback.
            lightbox.invalidate();
        }
    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }
}
