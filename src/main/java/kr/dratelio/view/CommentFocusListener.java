/*
 * When the new-comment field gains focus it grows to five lines and the send button appears;
 * losing focus changes nothing.
 */
package kr.dratelio.view;

import android.view.View;

class CommentFocusListener implements View.OnFocusChangeListener {

	final InflikrCommentsView commentsView;

	CommentFocusListener(InflikrCommentsView aCommentView) {
		commentsView = aCommentView;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {

			commentsView.newComment.setLines(5);
			commentsView.sendButton.setVisibility(View.VISIBLE);
		}
	}

}
