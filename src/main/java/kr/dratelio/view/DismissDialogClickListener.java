/*
 * Dialog button listener whose click does nothing beyond the dialog's own dismissal and leaves the
 * lightbox it holds untouched.
 */
package kr.dratelio.view;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener {
    
    final InflikrLightboxView lightbox;
    
    DismissDialogClickListener(InflikrLightboxView lightbox) {
        this.lightbox = lightbox;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissed
    }
    
}
