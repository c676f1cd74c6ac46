/*
 * Shows a photo's comments with a label, a loading spinner, the comment list and an input box for
 * new comments. Child views are bound in onAttachedToWindow, so setPhoto must be called after
 * attachment. setPhoto shows the count and starts a LoadCommentsTask on the buddy icon pool, and
 * setComments later swaps the spinner for the list. submitComment posts the text and sets
 * forceReload, so the next setPhoto reloads even for the same photo.
 */
package kr.dratelio.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.comments.Comment;

import java.util.List;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.CommentAdapter;
import kr.dratelio.analytics.InflikrAnalytics;
import kr.dratelio.analytics.TrackerEvent;
import kr.dratelio.load.CommentTask;
import kr.dratelio.load.LoadCommentsTask;

public class InflikrCommentsView extends LinearLayout {

	private View commentsLabel;

	private TextView commentsLabelText;

	private ListView commentsList;

	private View loadingProgress;

	private TextView commentsLabelIcon;

	/**
	 * Set by submitComment so that setPhoto refetches the comments of an unchanged photo.
	 */
	private boolean forceReload = false;

	private Photo photo;

	TextView newComment;

	TextView sendButton;

	public InflikrCommentsView(Context context) {
		super(context);
		init();
	}

	public InflikrCommentsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public InflikrCommentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

	/**
	 * Binds the child views and listeners each time the view is attached. The label icon and send
	 * button show glyphs in the icon typeface.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		InflikrAdditionalInfoView.applyTypeface(this);

		commentsLabel = findViewById(R.id.commentsLabel);

		commentsLabelText = (TextView)findViewById(R.id.commentsLabelText);
		commentsLabelIcon = (TextView)findViewById(R.id.commentsLabelIcon);

		commentsLabelText.setTypeface(InflikrApp.getTextTypeface());
		commentsLabelIcon.setTypeface(InflikrApp.getIconTypeface());
		commentsLabelIcon.setText("C");

		commentsList = (ListView) findViewById(R.id.commentsList);

		loadingProgress = findViewById(R.id.commentLoadingProgress);

		sendButton = (TextView) findViewById(R.id.sendComment);
		sendButton.setTypeface(InflikrApp.getIconTypeface());
		sendButton.setText("E");

		newComment = (EditText) findViewById(R.id.newComment);

		sendButton.setOnClickListener(new SendClickListener(this));

		newComment.setTypeface(InflikrApp.getTextTypeface());
		newComment.setOnFocusChangeListener(new CommentFocusListener(this));
		newComment.setOnEditorActionListener(new CommentEditorListener(this));
	}

	/**
	 * Triggers loading of photo comments
	 */
	public void setPhoto(Photo photo) {
		// Reloads only for a different non-null photo or when forced. A null photo clears the list
		// and spinner, and a repeat of the same photo does nothing.
		if ((this.photo != photo || forceReload) && photo != null) {
			forceReload = false;

			resetInput();

			// For example, 0 shows "No comment" with no spinner, 1 shows "1 comment" and 3 shows
			// "3 comments", both with the spinner. In every case the list stays hidden until
			// setComments runs.
			if (photo.getComments() == 0) {
				commentsLabelText.setText("No comment");
				commentsList.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.GONE);
			} else if (photo.getComments() == 1) {
				commentsLabelText.setText(photo.getComments() + " comment");
				commentsList.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
			} else {
				commentsLabelText.setText(photo.getComments() + " comments");
				commentsList.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
			}
			// Drops the previous photo's comments so they never show under the new label.
			commentsList.setAdapter(null);

			this.photo = photo;

			// Comments load on the same pool as buddy icons, so initResources runs first.
			if (photo.getComments() > 0) {
				InflikrBuddyIconView.initResources(getContext());
				new LoadCommentsTask(this, photo).executeOnExecutor(InflikrBuddyIconView.buddyExecutor);
			}
		} else if (photo == null) {
			this.photo = photo;
			commentsList.setAdapter(null);
			commentsList.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the send button and clears the input. The input is shown only when a user is logged
	 * in.
	 */
	private void resetInput() {
		sendButton.setVisibility(View.GONE);

		newComment.setVisibility(InflikrApp.getUser() != null ? View.VISIBLE:View.GONE);
		newComment.setLines(1);
		newComment.setText(null);

		// dismiss soft keyboard
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		// request focus on fake element rather than comments box
		((Activity)getContext()).findViewById(R.id.fake).requestFocus();
	}

	public Photo getPhoto() {
		return photo;
	}

	/**
	 * Replaces the spinner with the list of loaded comments.
	 */
	public void setComments(List<Comment> comments) {
		commentsList.setAdapter(new CommentAdapter(comments));
		commentsList.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);
	}

	/**
	 * Posts a new comment
	 */
	final void submitComment() {
		// The text is read before resetInput clears the box; swapping these steps would post an
		// empty comment.
		String text = newComment.getText().toString();

		// force reloading comments on the next setPhoto
		forceReload = true;

		resetInput();

		InflikrAnalytics.getInstance().trackPhotoAction(photo, TrackerEvent.Comment);

		CommentTask.postComment((InflikrActivity) getContext(), photo, text);
	}

}
