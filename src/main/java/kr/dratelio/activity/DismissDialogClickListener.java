/*
 * Click listener that only dismisses the activity's current popupWindow. That field must be
 * non-null whenever the click arrives.
 */
package kr.dratelio.activity;

import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
    final InflikrActivity activity;

    DismissDialogClickListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.popupWindow.dismiss();
    }
}
