/*
 * When an animation starts, scrolls the list view by the negated scrollOffset, cast to int, with
 * zero duration. Example: an offset of 40 scrolls 40 pixels back toward the top.
 */
package kr.dratelio.load;

import android.view.animation.Animation;
import android.widget.AbsListView;

class ScrollAnimationListener implements Animation.AnimationListener {
    final PhotoListTask owner;
    final AbsListView view;

    ScrollAnimationListener(PhotoListTask task, AbsListView listView) {
        owner = task;
        view = listView;
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
        view.smoothScrollBy((int) (-1 * owner.scrollOffset), 0);
    }

}
