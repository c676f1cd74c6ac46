/*
 * Shows one comment: the author name, the comment text reduced to simple HTML, the age of the
 * comment and a circular author icon. The icon comes from the buddy icon cache shared with
 * InflikrBuddyIconView. On a cache miss, a download is enqueued with this view as its target. The
 * static formatComment is also callable without a view.
 */
package kr.dratelio.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.comments.Comment;


import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;

/**
 * Layout container for displaying a comment and its author
 */
public class InflikrCommentView extends LinearLayout {

	private TextView commentText;

	ImageView avatar;

	User user;

	private TextView avatarText;

	public InflikrCommentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public InflikrCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InflikrCommentView(Context context) {
		super(context);
		init();
	}

	private void init() {
	}

	private TextView dateText;

	Comment comment;

	/**
	 * Child views are looked up on the first call, with a null avatar as the marker. The layout
	 * with these ids must already be inflated under this view.
	 */
	public void setComment(Comment comment) {
		if (avatar == null) {
			avatar = (ImageView) findViewById(R.id.commentAvatar);
			avatarText = (TextView)findViewById(R.id.commentAvatarText);
			commentText = (TextView) findViewById(R.id.commentText);
			dateText = (TextView) findViewById(R.id.commentDate);
			InflikrAdditionalInfoView.applyTypeface(this);

		}
		this.comment = comment;

		avatarText.setText(comment.getAuthorName());

		// remove prefix to form comment text
		String commentHtml = comment.getText();
		commentHtml = formatComment(commentHtml, getContext());

		commentText.setText(Html.fromHtml(commentHtml));

		dateText.setText(ViewUtils.timeAgo(comment.getDateCreate(), false));

		String authorId = comment.getAuthor();
		user = User.getUser(authorId);

		// The icon URL is built from the author id, and the cache key is the author id plus
		// "_url". The same author therefore hits the same cache entry across comments.
		String iconUrl = "http://www.flickr.com/buddyicons/" + authorId + ".jpg";

		ImageRequest2 req = ImageRequest2.forUrl(iconUrl, comment.getAuthor() + "_url");
		// Ensures buddyCache exists before it is read.
		InflikrBuddyIconView.initResources(getContext());
		LoadResult buddyIconCached = InflikrBuddyIconView.buddyCache.get(req.getCacheKey(), true, true);

		// On a hit, the icon is shown at once. On a miss, the old avatar is cleared so a recycled
		// view doesn't show the previous author while the download runs.
		if (buddyIconCached != null && buddyIconCached.getBitmap() != null) {
			avatar.setImageBitmap(ViewUtils.makeCircular(buddyIconCached.getBitmap()));
		} else {
			avatar.setImageBitmap(null);

			ImageDownloader.enqueue(ImageRequest.obtain(this, InflikrBuddyIconView.buddyCache, req, user));
		}

		avatar.setOnClickListener(new CommentAuthorClickListener(this));
	}

	/**
	 * Every occurrence of the app's prefixes and suffix is removed, and link and image tags become
	 * bold tags. For example, '<a href="x">Bob</a> hi' becomes '<b href="x">Bob</b> hi', so
	 * Html.fromHtml renders the name as bold text. The context must be an InflikrActivity.
	 */
	public static String formatComment(String commentHtml, Context context) {
		commentHtml = commentHtml.replace(InflikrApp.getRedundantPrefix(), "");
		commentHtml = commentHtml.replace(InflikrApp.getRedundantUserPrefix((InflikrActivity)context), "");

		commentHtml = commentHtml.replace(InflikrApp.getRedundantSuffix(), "");

		// replace user and link references with bold rendering
		commentHtml = commentHtml.replace("<img ", "<b ");
		commentHtml = commentHtml.replace("<a ", "<b ");
		commentHtml = commentHtml.replace("</a>", "</b>");
		commentHtml = commentHtml.replace("</img>", "</b>");

		commentHtml = commentHtml.trim();
		return commentHtml;
	}

	public User getUser() {
		return user;
	}

	public ImageView getIcon() {
		return avatar;
	}

}
