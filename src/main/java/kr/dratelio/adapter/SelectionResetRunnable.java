/*
 * Posted by getView when it rebinds the remembered main-list row; when run, it logs the remembered
 * position and marks the row's view selected.
 */
package kr.dratelio.adapter;

import android.view.View;

import kr.dratelio.cache2.AppLogger;

/**
 * Reset selected menu item
 */
class SelectionResetRunnable implements Runnable {
	private final DrawerAdapter adapter;

	private final View view;

	SelectionResetRunnable(final DrawerAdapter adapter, final View view) {
		this.adapter = adapter;
		this.view = view;
	}

	@Override
	public void run() {
		AppLogger.logDebug("InflikrDrawerMenuAdapter",
				"Reset selection to " + DrawerAdapter.selectedPosition);
		// Because this runs from a post, the selection is applied after getView has returned the
		// row.
		view.setSelected(true);
	}
}
