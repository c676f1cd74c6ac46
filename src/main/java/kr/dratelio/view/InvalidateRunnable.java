/*
 * Runnable whose only job is to request a redraw of its lightbox, so that a redraw can be posted
 * to a handler.
 */
package kr.dratelio.view;

final class InvalidateRunnable implements Runnable {
    
    final InflikrLightboxView lightbox;
    
    InvalidateRunnable(InflikrLightboxView lightbox) {
        this.lightbox = lightbox;
    }
    
    @Override
    public void run() {
        lightbox.invalidate();
    }

}
