/*
 * Posted with a delay by the drawer's search entry; when run, it asks the view's hosting
 * InflikrActivity to show its search.
 */
package kr.dratelio.adapter;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

/**
 * Search view obtain focus
 */
class ActionRunnable implements Runnable {
	private final DrawerAdapter adapter;

	private final View view;

	ActionRunnable(final DrawerAdapter adapter, final View view) {
		this.adapter = adapter;
		this.view = view;
	}

	@Override
	public void run() {
		((InflikrActivity) view.getContext()).showSearch();
	}
}
