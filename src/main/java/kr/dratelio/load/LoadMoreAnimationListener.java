/*
 * Listens to an animation, and when it starts, asks the list's photo adapter to refresh
 * high-resolution images. This happens only if the last visible position has reached the photo
 * count. End and repeat events do nothing.
 */
package kr.dratelio.load;

import android.view.animation.Animation;
import android.widget.AbsListView;

import kr.dratelio.adapter.BasePhotoAdapter;
import kr.dratelio.layout2.PhotoList;

class LoadMoreAnimationListener implements Animation.AnimationListener {
    final PhotoListTask owner;
    final AbsListView view;
    final PhotoList photos;

    LoadMoreAnimationListener(PhotoListTask task, AbsListView listView, PhotoList list) {
        owner = task;
        view = listView;
        photos = list;
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
        BasePhotoAdapter adapter;

        // refresh the adapter once the view shows items past the loaded photos
        if (view.getLastVisiblePosition() >= photos.size()) {
            // Example: with 20 photos at positions 0 to 19, a last visible position of 20 triggers
            // the refresh. The adapter must be a BasePhotoAdapter or this cast throws.
            adapter = (BasePhotoAdapter) view.getAdapter();
            adapter.refreshHiRes();
        }
    }

}
