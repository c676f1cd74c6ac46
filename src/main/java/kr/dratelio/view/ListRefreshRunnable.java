/*
 * Runnable that asks the adapter to refresh its high-resolution images; run uses only the adapter.
 */
package kr.dratelio.view;

import kr.dratelio.adapter.BasePhotoAdapter;

class ListRefreshRunnable implements Runnable {
   
    final InflikrListView listView;
    final BasePhotoAdapter adapter;
    
    ListRefreshRunnable(InflikrListView listView, BasePhotoAdapter adapter) {
        this.listView = listView;
        this.adapter = adapter;
    }
    
    @Override
    public void run() {
        adapter.refreshHiRes();
    }
}
