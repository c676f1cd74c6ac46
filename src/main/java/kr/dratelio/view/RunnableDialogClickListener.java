/*
 * Dialog button listener that runs confirmAction on any click, whatever button was pressed. The
 * action must be non-null, or the click throws.
 */
package kr.dratelio.view;

import android.content.DialogInterface;

class RunnableDialogClickListener implements DialogInterface.OnClickListener {
    
    final InflikrLightboxView lightbox;
    final Runnable confirmAction;
    
    RunnableDialogClickListener(InflikrLightboxView lightbox, Runnable confirmAction) {
        this.lightbox = lightbox;
        this.confirmAction = confirmAction;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        confirmAction.run();
    }
    
}
