package kr.dratelio.view;

import android.view.View;

class SendClickListener implements View.OnClickListener {

	final InflikrCommentsView commentsView;

	SendClickListener(InflikrCommentsView view) {
		commentsView = view;
	}
	
	@Override
	public void onClick(View v) {
		// Blank or whitespace-only input is ignored and nothing is posted.
		if ((commentsView.commentInput.getText() == null)
				|| "".equals(commentsView.commentInput.getText()
						.toString().trim())) {
		} else {
			commentsView.postComment();
		}
	}
}
