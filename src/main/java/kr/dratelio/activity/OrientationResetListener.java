/*
 * On popup dismissal, it clears any locked orientation by requesting
 * SCREEN_ORIENTATION_UNSPECIFIED, so the system chooses the orientation again.
 */
package kr.dratelio.activity;

import android.content.pm.ActivityInfo;
import android.widget.PopupWindow;

class OrientationResetListener implements PopupWindow.OnDismissListener {
    final InflikrActivity activity;

    OrientationResetListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
