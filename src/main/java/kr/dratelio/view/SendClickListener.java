/*
 * Send-button handler: submits the new comment unless its text is null or only whitespace, in
 * which case the tap is ignored.
 */
package kr.dratelio.view;

import android.view.View;

class SendClickListener implements View.OnClickListener {

	final InflikrCommentsView commentsView;

	SendClickListener(InflikrCommentsView view) {
		commentsView = view;
	}
	
	@Override
	public void onClick(View v) {
		if ((commentsView.newComment.getText() == null)
				|| "".equals(commentsView.newComment.getText()
						.toString().trim())) {
		} else {
			commentsView.submitComment();
		}
	}
}
