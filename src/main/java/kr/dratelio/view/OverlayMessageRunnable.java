/*
 * Runnable that sets the loading overlay's progress text from a string resource id and its format
 * arguments, so the update can be posted to a handler.
 */
package kr.dratelio.view;

class OverlayMessageRunnable implements Runnable {
    
    final InflikrLoadingOverlayView overlay;
    final int messageId;
    final Object[] messageArgs;
    
    OverlayMessageRunnable(InflikrLoadingOverlayView overlay, int messageId, Object[] messageArgs) {
        this.overlay = overlay;
        this.messageId = messageId;
        this.messageArgs = messageArgs;
    }
    
    @Override
    public void run() {
        overlay.setProgressText(messageId, messageArgs);
    }
    
}
