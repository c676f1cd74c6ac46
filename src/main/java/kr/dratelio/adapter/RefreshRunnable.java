/*
 * Calls refreshHiRes on its adapter when run; PhotoListAdapter posts one 500 ms after it is
 * constructed.
 */
package kr.dratelio.adapter;

class RefreshRunnable implements Runnable {
    final PhotoListAdapter adapter;
    RefreshRunnable(PhotoListAdapter listAdapter) {
        adapter = listAdapter;
    }
    @Override
    public void run() {
        adapter.refreshHiRes();
    }
}
