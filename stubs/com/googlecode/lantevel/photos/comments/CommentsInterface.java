// Stand-in for the photo-service client library: the photos.comments.* calls.
package com.googlecode.lantevel.photos.comments;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsInterface {
    private final Flickr flickr;

    public CommentsInterface(Flickr flickr) {
        this.flickr = flickr;
    }

    public List<Comment> getList(String photoId, Date minCommentDate, Date maxCommentDate) throws FlickrException, IOException, JSONException {
        JSONArray items = flickr.call(false, "flickr.photos.comments.getList", "photo_id", photoId,
                "min_comment_date", minCommentDate == null ? null : minCommentDate.getTime() / 1000L,
                "max_comment_date", maxCommentDate == null ? null : maxCommentDate.getTime() / 1000L).getJSONObject("comments").optJSONArray("comment");
        List<Comment> comments = new ArrayList<Comment>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Comment comment = new Comment();
            comment.id = item.optString("id", null);
            comment.author = item.optString("author", null);
            comment.authorName = item.optString("authorname", null);
            comment.dateCreate = Flickr.epoch(item.optString("datecreate"));
            comment.text = item.optString("_content", null);
            comments.add(comment);
        }
        return comments;
    }

    /** Returns the new comment's id. */
    public String addComment(String photoId, String text) throws FlickrException, IOException, JSONException {
        return flickr.call(true, "flickr.photos.comments.addComment", "photo_id", photoId, "comment_text", text).getJSONObject("comment").getString("id");
    }

    public void deleteComment(String commentId) throws FlickrException, IOException, JSONException {
        flickr.call(true, "flickr.photos.comments.deleteComment", "comment_id", commentId);
    }
}
