/*
 * Tap handler that asks the hosting activity, which must be an InflikrActivity, to set its title
 * for the view's comment and user.
 */
package kr.dratelio.view;

import android.view.View;

import kr.dratelio.activity.InflikrActivity;

class CommentAuthorClickListener implements View.OnClickListener {

	final InflikrCommentView commentView;

	CommentAuthorClickListener(InflikrCommentView context) {
		commentView = context;
	}
	
	@Override
	public void onClick(View v) {
		((InflikrActivity) commentView.getContext()).setTitleFor(
				commentView.comment, commentView.user);
	}
}
