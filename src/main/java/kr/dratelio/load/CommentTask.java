/*
 * Posts or deletes a photo comment on Flickr in the background and reports the outcome when the
 * result is delivered. postComment appends the app's comment signature to the text and starts the
 * task with the "add" action. sendComment turns the server reply or failure into a result string
 * and keeps any thrown error in a field. handleCommentResult maps that string to a message,
 * adjusts the photo's comment count and refreshes the lightbox details.
 */
package kr.dratelio.load;

import android.content.Context;

import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.comments.Comment;

import java.io.IOException;
import java.util.logging.Level;

import kr.dratelio.R;
import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.view.InflikrLightboxView;

public class CommentTask extends InflikrTask
{

	@Override
	protected Object
	runInBackground(Object[] params)
	{
		return sendComment(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void
	deliverResult(Object result)
	{
		handleCommentResult((String) result);
	}

	@Override
	protected String
	getName()
	{
		return "InflikrCommentsTask";
	}

	public static void postComment(final InflikrActivity context, final Photo photo, String text)
	{
		Comment postComment = new Comment();
		postComment.setText(text + InflikrApp.getCommentSignature(context));
		new CommentTask(context, photo, postComment).execute(new String[]{"add"});
	}

	/**
	 * The comment to add or delete; when it is null sendComment sends nothing and returns null.
	 */
	private Comment comment;
	private Photo photo;
	/**
	 * Set by sendComment on any failure except an IOException, so handleCommentResult can show the
	 * server's own error text.
	 */
	private Throwable error;

	public CommentTask(Context context, Photo photo, Comment comment)
	{
		super(context);
		this.photo = photo;
		this.comment = comment;
	}

	protected String
	sendComment(String... params)
	{
		String result = null;
		try
			{
			if (InflikrApp.isOAuthConnected())
				RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));

			// The action must be the literal "add" or "remove", as postComment passes it; any
			// other action sends nothing and yields null.
			if (params[0] == "add" && comment != null)
					{
					InflikrApp.sendEvent("inflikr", "button", "comment", null);
					result = InflikrApp.getFlickr().getCommentsInterface()
						.addComment(photo.getId(), comment.getText());
					}
				else if (params[0] == "remove" && comment != null)
						{
						InflikrApp.getFlickr().getCommentsInterface().deleteComment(comment.getId());
						}
			}
		catch (FlickrException e)
			{
			error = e;
			// A permission refusal becomes "PERMISSION" and is shown to the user instead of being
			// logged and reported.
			if (e.getErrorMessage() != null && e.getErrorMessage().contains("Insufficient permission to comment"))
					{
					result = "PERMISSION";
					}
				else
					{
					AppLogger.logThrowable("InflikrCommentsTask", e);
					InflikrApp.reportError(e);
					result = "ERROR";
					}
			}
		catch (IOException e)
			{
			InflikrApp.handleNetworkError(e);
			result = "ERROR";
			}
		catch (Throwable e)
			{
			error = e;
			InflikrApp.reportError(e);
			result = "ERROR";
			}
		return result;
	}

	protected void
	handleCommentResult(String result)
	{
		// A null result reaches the last branch and counts as a removal, which is what the
		// "remove" path returns; any other non-error string, such as the reply from addComment,
		// counts as a posted comment.
		if (result == "PERMISSION")
			InflikrApp.showMessage(R.string.commentPermission, Level.WARNING);
		else if (result == "ERROR" && error instanceof FlickrException)
			InflikrApp.showMessage(R.string.freeText, Level.WARNING, "Oops, " + ((FlickrException) error).getErrorMessage());
		else if (result == "ERROR")
			InflikrApp.showMessage(R.string.commentError, Level.WARNING);
		else
			{
			if (result != null)
					{
					photo.setComments(photo.getComments() +  1);
					InflikrApp.showMessage(R.string.commentPosted, Level.WARNING);
					}
				else
					{
					photo.setComments(photo.getComments() - 1);
					InflikrApp.showMessage(R.string.commentRemoved, Level.WARNING);
					}
			
			InflikrLightboxView.getInstance().resetDetails();

			}
			
	}
}
