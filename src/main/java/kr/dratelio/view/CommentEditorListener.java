/*
 * Submits the comment on any editor action unless the text is null or blank; returning false for
 * blank text leaves the action unconsumed.
 */
package kr.dratelio.view;

import android.view.KeyEvent;
import android.widget.TextView;

class CommentEditorListener implements TextView.OnEditorActionListener {
	final InflikrCommentsView commentsView;

	CommentEditorListener(InflikrCommentsView commentsView) {
		this.commentsView = commentsView;
	}
	
	@Override
	public boolean onEditorAction(TextView pV, int pActionId, KeyEvent pEvent) {
		if ((commentsView.newComment.getText() == null)
				|| "".equals(commentsView.newComment.getText()
						.toString().trim())) {
			return false;
		}
		commentsView.submitComment();
		return true;
	}
}
