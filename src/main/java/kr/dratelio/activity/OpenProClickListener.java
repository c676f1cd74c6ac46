/*
 * Records a "gopro.open" event and starts the activity's purchase flow for the "inflikr_pro" item.
 * It then dismisses the Pro popup.
 */
package kr.dratelio.activity;

import android.view.View;

import kr.dratelio.InflikrApp;

class OpenProClickListener implements View.OnClickListener {
    final InflikrActivity activity;

    OpenProClickListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        InflikrApp.sendEvent("inflikr", "button", "gopro.open", null);
        activity.purchase("inflikr_pro");
        activity.popupWindow.dismiss();
    }
}
