/*
 * Click listener with an empty onClick; assigning it gives a view a handler that does nothing.
 */
package kr.dratelio.activity;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final InflikrActivity activity;

    NoOpClickListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
