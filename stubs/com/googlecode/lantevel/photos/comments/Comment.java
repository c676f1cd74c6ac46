// Stand-in for the photo-service client library: a comment on a photo.
package com.googlecode.lantevel.photos.comments;

import java.util.Date;

public class Comment {
    String id, text, author, authorName;
    Date dateCreate;

    public Comment() {
    }

    public String getId() { return id; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    /** The author's user id. */
    public String getAuthor() { return author; }

    public String getAuthorName() { return authorName; }

    public Date getDateCreate() { return dateCreate; }
}
