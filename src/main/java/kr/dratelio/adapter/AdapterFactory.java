package kr.dratelio.adapter;

import android.widget.ListAdapter;

import kr.dratelio.layout2.PhotoList;
import kr.dratelio.load.PhotoListTask;

/**
 * Factory class for {@link ListAdapter} objects.
 */
public class AdapterFactory {

	/**
	 * Returns a new adapter, based on the supplied photo list.
	 * 
	 * @param photoSet
	 *            The base photo list
	 * @param currentTask
	 *            The current background task
	 * @param initialTask
	 *            The initial background load task
	 * @param flat
	 *            <code>true</code> if the list is flat
	 * @return A new ListAdapter object
	 */
	public static ListAdapter createAdapter(PhotoList photoSet,
			PhotoListTask currentTask, PhotoListTask initialTask,
			boolean flat) {

		// Every adapter built here is a PhotoListAdapter, whatever the flat flag.
		return new PhotoListAdapter(photoSet, currentTask, initialTask,
				flat);
	}

	/**
	 * Creates a new adapter based on the supplied adapter, using the same
	 * settings.
	 * 
	 * @param adapter
	 *            The adapter whose settings are copied
	 * @return A new ListAdapter object
	 */
	public static ListAdapter createAdapterFromConfig(BasePhotoAdapter adapter) {
		// Flatness is read again from the photo list rather than copied from the source adapter.
		return new PhotoListAdapter(adapter.photoSet, adapter.currentTask,
				adapter.initialTask, adapter.photoSet.isFlat());
	}
}
