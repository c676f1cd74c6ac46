/*
 * Records a "gopro.closed" button event, then dismisses the Pro offer popup. The activity's
 * popupWindow must be set when the click arrives.
 */
package kr.dratelio.activity;

import android.view.View;

import kr.dratelio.InflikrApp;

class CloseProClickListener implements View.OnClickListener {
    final InflikrActivity activity;

    CloseProClickListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        InflikrApp.sendEvent("inflikr", "button", "gopro.closed", null);
        activity.popupWindow.dismiss();
    }
}
