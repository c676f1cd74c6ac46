/*
 * Touch listener that returns false for every event, so it never consumes a touch and the list
 * view handles it as usual.
 */
package kr.dratelio.view;

import android.view.MotionEvent;
import android.view.View;

class NoOpTouchListener implements View.OnTouchListener {
    
    final InflikrListView listView;
    
    NoOpTouchListener(InflikrListView listView) {
        this.listView = listView;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
    
}
