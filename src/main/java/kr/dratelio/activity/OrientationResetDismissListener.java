/*
 * When its popup is dismissed, it sets the requested orientation to unspecified. This drops any
 * fixed orientation so the system decides again.
 */
package kr.dratelio.activity;

import android.content.pm.ActivityInfo;
import android.widget.PopupWindow;

class OrientationResetDismissListener implements PopupWindow.OnDismissListener {
    final InflikrActivity activity;

    OrientationResetDismissListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
