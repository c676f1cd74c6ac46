/*
 * Fetches the comment list for one photo in the background and shows it, reversed, in an
 * InflikrCommentsView, but only while that view still shows the same Photo object. Each run,
 * however it ends, counts down the lightbox when one is showing. Most errors are reported and map
 * to the shared emptyComments list. A "Photo not found" error, a network failure or a photo switch
 * yields null, which leaves the view untouched.
 */
package kr.dratelio.load;

import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.comments.Comment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.view.InflikrCommentsView;
import kr.dratelio.view.InflikrLightboxView;

public class LoadCommentsTask extends InflikrTask {

    public static final List<Comment> commentCache = new ArrayList<Comment>();
    public static final List<Comment> recentComments = new ArrayList<Comment>();
    /**
     * Shared result for reported errors; displayComments still hands it to the view.
     */
    public static final List<Comment> emptyComments = new ArrayList<Comment>();
    public static final List<Comment> errorComments = new ArrayList<Comment>();
    private final InflikrCommentsView commentsView;
    private final Photo photo;

    @Override
    protected Object runInBackground(Object[] params) {
        return loadComments(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void deliverResult(Object result) {
        displayComments((List<Comment>) result);
    }

    public LoadCommentsTask(InflikrCommentsView commentsView, Photo photo) {
        super(commentsView.getContext());
        this.commentsView = commentsView;
        this.photo = photo;
    }

    @Override
    protected String getName() {
        return "InflikrLoadCommentsTask";
    }

    @Override
    protected void doWork() {
        // Cancels when the view has moved on to another photo; the objects are compared by
        // identity, not by id.
        if (commentsView.getPhoto() != photo) {
            cancel();
        }
    }

    protected List<Comment> loadComments(String... params) {
        try {
            try {
                enableTiming();
                List<Comment> commentList;
                if (InflikrApp.isAuthenticated()) {
                    RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
                }
                // Checked again in the background, so a switch after doWork skips the request and
                // returns null.
                if (commentsView.getPhoto() == photo) {
                    commentList = InflikrApp.getFlickr().getCommentsInterface().getList(photo.getId(), null, null);
                } else {
                    commentList = null;
                }
                return commentList;
            } catch (FlickrException ex) {
                // A "Photo not found" error is treated as normal: nothing is reported, and control
                // falls through to return null.
                if (ex.getErrorMessage() != null && ex.getErrorMessage().contains("Photo not found")) {
                    // normal use case
                } else {
                    AppLogger.logThrowable(getName(), ex);
                    InflikrApp.reportError(ex);
                    return emptyComments;
                }
            } catch (IOException ex) {
                // Network errors are reported through their own channel and also end with null.
                InflikrApp.reportNetworkError(ex);
            } catch (Exception ex) {
                AppLogger.logThrowable(getName(), ex);
                InflikrApp.reportError(ex);
                return emptyComments;
            }
        } catch (Throwable ex) {
            InflikrApp.reportError(ex);
            return emptyComments;
        } finally {
            // Runs on every exit, including the early returns, so a showing lightbox is counted
            // down once per load.
            if (InflikrLightboxView.getInstance() != null && InflikrLightboxView.getInstance().isShowing()) {
                InflikrLightboxView.getInstance().countDown();
            }
        }
        return null;
    }

    @Override
    protected int getTimingSampleRate() {
        return 10;
    }

    @Override
    protected String getTimingCategory() {
        return "all";
    }

    protected void displayComments(List<Comment> output) {
        // Skips null results and results for a photo the view no longer shows. The list is
        // reversed in place before it is handed over.
        if (output != null && photo == commentsView.getPhoto()) {
            Collections.reverse(output);
            commentsView.setComments(output);
        }
    }
}
