/*
 * Click listener whose onClick does nothing, so clicks on its view have no effect.
 */
package kr.dratelio.activity;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
    final InflikrActivity activity;

    EmptyClickListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
