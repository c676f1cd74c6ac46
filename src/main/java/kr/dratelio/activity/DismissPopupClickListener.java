/*
 * Click listener that only closes the activity's popupWindow. The popup must still be assigned on
 * the activity when this listener fires.
 */
package kr.dratelio.activity;

import android.view.View;

class DismissPopupClickListener implements View.OnClickListener {
    final InflikrActivity activity;

    DismissPopupClickListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.popupWindow.dismiss();
    }
}
