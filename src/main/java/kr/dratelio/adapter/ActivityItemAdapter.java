/*
 * Lists the activity rows queried from PhotoCache, inflating activity_item rows and letting each
 * InflikrActivityItemView bind itself to the cursor. create registers the adapter as the list's
 * scroll listener and sets the list's margins to clear the status bar plus 65dp and the navigation
 * bar. When the user starts a touch scroll, it hides the soft keyboard and notifies the hosting
 * InflikrActivity. refreshCursor queries again and swaps the new cursor in.
 */
package kr.dratelio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache.PhotoCache;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.view.InflikrActivityItemView;
import kr.dratelio.view.InflikrPhotoDetailView;

public class ActivityItemAdapter extends CursorAdapter implements
		AbsListView.OnScrollListener {

	private LayoutInflater inflater;
	private final InputMethodManager manager;

	public static ActivityItemAdapter create(Context context, AbsListView view) {
		Cursor cursor = PhotoCache.getOrCreate(context).queryActivity();
		ActivityItemAdapter adapter = new ActivityItemAdapter(context, cursor);
		// Without this registration onScrollStateChanged never fires, and the margin code below
		// requires FrameLayout.LayoutParams or the cast throws.
		view.setOnScrollListener(adapter);

		((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = InflikrPhotoDetailView
				.statusBarHeightOf(view) + (int)ViewUtils.dpToPx(65.0F);
		((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin = InflikrPhotoDetailView
				.navigationBarHeightOf(view);

		return adapter;
	}

	public void refreshCursor(Context context) {
		Cursor cursor = PhotoCache.getOrCreate(context).queryActivity();
		// CursorAdapter.changeCursor closes the previous cursor after swapping.
		changeCursor(cursor);
	}

	public ActivityItemAdapter(Context context, Cursor c) {
		// Passing true asks CursorAdapter to requery when the cursor's content changes.
		super(context, c, true);
		init();
		manager = (InputMethodManager) InflikrApp.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void init() {
		if (inflater == null) {
			inflater = (LayoutInflater) InflikrApp.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing false for attachToRoot leaves adding the row to the list itself.
		return inflater.inflate(R.layout.activity_item, parent, false);
	}

	/**
	 * The activity_item layout's root must be an InflikrActivityItemView for this cast.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((InflikrActivityItemView) view).bindCursor(cursor);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a finger-driven scroll start triggers this, not a fling or going idle, and the cast
		// requires the list's context to be an InflikrActivity.
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			// hide keyboard
			if (manager.isActive()) {
				manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			((InflikrActivity) view.getContext()).onUserScrollStarted();
		}

	}

	/**
	 * Required by OnScrollListener, and per-frame scroll positions are not used here.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
