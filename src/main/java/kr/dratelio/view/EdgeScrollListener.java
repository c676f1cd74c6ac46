package kr.dratelio.view;

import android.widget.AbsListView;

/**
 * Records that the user began a touch scroll; the list clears the flag when the gesture ends.
 */
class EdgeScrollListener implements AbsListView.OnScrollListener {

    final InflikrNoScrollOnEdgeListView listView;

    EdgeScrollListener(InflikrNoScrollOnEdgeListView listView) {
        this.listView = listView;
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fling and idle states do not set the flag, only a drag by the user.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            listView.blocked = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        
    }
}
