/*
 * One row of an activity feed, showing a comment or a fave on a photo, filled from a cursor row by
 * bindCursor. The photo is not read from the cursor but taken from the hosting InflikrActivity's
 * stream adapter at the same cursor position, so the cursor and the photo set have to be in the
 * same order. Clicks go to a LightboxOpenClickListener, and the thumbnail arrives asynchronously
 * through ThumbnailLoadTask.
 */
package kr.dratelio.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;

import java.util.Date;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageQuality;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;

public class InflikrActivityItemView extends FrameLayout {

    private TextView actionText;
    private TextView dateText;

    private User owner;
    private TextView ownerText;
    private TextView iconText;
    /**
     * Cursor position of the last bind, also used to index the photo set.
     */
    int position;
    Photo photo;
    ImageView photoView;
    private ImageView avatarView;
    Bitmap avatarBitmap;
    private View commentContainerView;

    public InflikrActivityItemView(Context context) {
        super(context);
    }

    public InflikrActivityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InflikrActivityItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        actionText = (TextView) findViewById(R.id.text);
        dateText = (TextView) findViewById(R.id.date);
        ownerText = (TextView) findViewById(R.id.owner);
        iconText = (TextView) findViewById(R.id.icon);
        photoView = (ImageView) findViewById(R.id.photo);
        avatarView = (ImageView) findViewById(R.id.avatar);
        commentContainerView = findViewById(R.id.commentContainer);

        InflikrAdditionalInfoView.applyTypeface(this);

        iconText.setTypeface(InflikrApp.getSymbolTypeface());


        setOnClickListener(new LightboxOpenClickListener(this));
    }

    /**
     * Returns the bound photo. Any failure is reported, and the photo field is returned as it
     * stands, which is the previous bind's photo if the error came before it was assigned.
     */
    public Photo bindCursor(Cursor cursor) {
        try {
            position = cursor.getPosition();

            // t_added is read as seconds and scaled to milliseconds for Date.
            Long millis = cursor.getLong(cursor.getColumnIndex("t_added")) * 1000;

            String type = cursor.getString(cursor.getColumnIndex("type"));
            String owner = cursor.getString(cursor.getColumnIndex("owner_id"));
            String username = cursor.getString(cursor.getColumnIndex("owner_name"));

            // COUNTER includes the named user, so the others number count minus one: 2 gives " and
            // one other", 4 gives " and 3 others", and 1 or less adds nothing.
            int count = cursor.getInt(cursor.getColumnIndex("COUNTER"));
            String append = "";
            if (count - 1 == 1) {
                append = " and one other";
            } else if (count - 1 > 1) {
                append = " and " + (count - 1) + " others";
            }

            Photo p = ((InflikrActivity) getContext()).getStreamAdapter().getPhotoSet().getPhotoAt(position);


            this.owner = User.getUser(owner);
            photo = p;

            dateText.setText(ViewUtils.timeAgo(new Date(millis), false));
            // Only the comment and fave types touch these views; the icon letter is drawn in the
            // symbol typeface set at inflate time.
            if ("comment".equals(type)) {
                actionText.setVisibility(VISIBLE);
                iconText.setText("C");
                ownerText.setText("by " + username + append);
                commentContainerView.setVisibility(GONE);
            } else if ("fave".equals(type)) {
                actionText.setVisibility(INVISIBLE);
                iconText.setText("!");
                ownerText.setText("by " + username + append);
                commentContainerView.setVisibility(GONE);
            }

            loadPhotoIcon(p);
        } catch (Exception e) {
            InflikrApp.reportException(getContext(), e);
        }

        return photo;
    }

    /**
     * Clears and hides the old thumbnail first, so a reused row does not show the previous photo
     * while the small, lower-quality request is pending. The task shares the buddy icon cache.
     */
    private void loadPhotoIcon(Photo p) {
        photoView.setImageBitmap(null);
        photoView.setVisibility(INVISIBLE);
        ImageRequest2 request = ImageRequest2.forPhoto(p, ImageSize.Small, ImageQuality.Lower);

        // make sure the shared icon cache is set up
        InflikrBuddyIconView.initResources((InflikrActivity) getContext());
        ImageDownloader.enqueue(new ThumbnailLoadTask(this, InflikrBuddyIconView.buddyCache, request, p, p));
    }

}
