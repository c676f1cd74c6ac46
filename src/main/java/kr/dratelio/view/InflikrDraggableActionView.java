package kr.dratelio.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;

import java.util.ArrayList;
import java.util.List;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.analytics.InflikrAnalytics;
import kr.dratelio.analytics.TrackerEvent;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageQuality;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;
import kr.dratelio.load.ApiExecutors;
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.storage.DropboxManager;

/**
 * Drop target of a drag and drop (R.id.dropable). The dragged photo or avatar follows the finger
 * over rows of actions, and the action under the finger when it is lifted runs. Photos can be
 * downloaded, shared, uploaded to a connected Dropbox, shown as a slideshow or on an AirPlay
 * device; an avatar opens the user's photostream,
 * favourites or photos of the user. The rest of the drag gesture reaches onTouchEvent from the
 * activity (from the drag listener when it began in the profile popup); once shown, a tap on an
 * action works as well, and a tap elsewhere cancels.
 */
public class InflikrDraggableActionView extends View {

    /**
     * label's default case stands for PHOTOS_OF, so a new code needs its own case in both label
     * and run.
     */
    private static final int DOWNLOAD = 0, SHARE = 1, DROPBOX = 2, STREAM = 3, FAVORITES = 4, PHOTOS_OF = 5,
            SLIDESHOW = 6, AIRPLAY = 7;

    /**
     * Parallel lists: zones.get(i) is the hit area of actions.get(i), and hovered indexes both, -1
     * meaning none.
     */
    private final List<Integer> actions = new ArrayList<Integer>();
    private final List<RectF> zones = new ArrayList<RectF>();
    private View source;
    private Bitmap bitmap;
    private Photo photo;
    private User user;
    private final RectF dragRect = new RectF();
    /** where the finger holds the dragged image, as fractions of its width and height */
    private float grabX, grabY;
    private int hovered = -1;
    private Paint dimPaint, zonePaint, hoverPaint;
    private TextPaint labelPaint;

    public InflikrDraggableActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public InflikrDraggableActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InflikrDraggableActionView(Context context) {
        super(context);
        init();
    }

    private void init() {
        dimPaint = new Paint();
        dimPaint.setColor(Color.argb(170, 0, 0, 0));
        zonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        zonePaint.setColor(Color.argb(200, 40, 40, 40));
        hoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hoverPaint.setColor(InflikrApp.getAccentColor());
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(ViewUtils.dpToPx(18));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(InflikrApp.getTextTypeface());
    }

    /**
     * Starts dragging the bitmap of the source's photo (or of its owner when isUser) from the
     * given screen point.
     *
     * @return false when the source holds no photo or user to act on
     */
    public boolean setSource(View source, Bitmap bitmap, float rawX, float rawY, boolean isUser) {
        Photo photo = source instanceof InflikrSingleImageView ? ((InflikrSingleImageView) source).getPhoto()
                : source instanceof InflikrLightboxView ? ((InflikrLightboxView) source).getPhoto() : null;
        // The header view keeps its user in its tag; otherwise the photo's owner is used.
        User user = source instanceof InflikrListHeaderView ? (User) source.getTag()
                : photo != null ? photo.getOwner() : null;
        if (bitmap == null || (isUser ? user == null : photo == null)) {
            // Also clears any earlier drag and hides the view.
            finish();
            return false;
        }
        this.source = source;
        this.bitmap = bitmap;
        // Avatar drags carry no photo, so user actions get a null photo.
        this.photo = isUser ? null : photo;
        this.user = user;

        actions.clear();
        if (isUser) {
            actions.add(STREAM);
            actions.add(FAVORITES);
            actions.add(PHOTOS_OF);
        } else {
            actions.add(DOWNLOAD);
            actions.add(SHARE);
            // Checked once, when the drag starts.
            if (DropboxManager.getInstance().isAuthenticated()) {
                actions.add(DROPBOX);
            }
            actions.add(SLIDESHOW);
            actions.add(AIRPLAY);
        }
        // rows of at most three actions
        zones.clear();
        // Uses the laid-out size; with zero width or height every zone is empty.
        int columns = Math.min(actions.size(), 3);
        float zoneWidth = (float) getWidth() / columns;
        for (int i = 0; i < actions.size(); i++) {
            // i / columns is the row. With 5 actions, 3 columns, 900x1000 px: action 4 is row 1,
            // top 350, left 310, right 590, bottom 550. Rows are 20% high and start 25% apart.
            float top = getHeight() * (0.1f + i / columns * 0.25f);
            zones.add(new RectF(i % columns * zoneWidth + 10, top, (i % columns + 1) * zoneWidth - 10, top + getHeight() * 0.2f));
        }

        // The source lifts its image out (window coordinates less the status bar); the dragged
        // copy starts there, at most a third of the width wide, and keeps the finger on the same
        // point of the image.
        int[] screen = new int[2];
        int[] window = new int[2];
        getLocationOnScreen(screen);
        getLocationInWindow(window);
        // Finger position in this view's coordinates.
        float x = rawX - screen[0], y = rawY - screen[1];
        RectF from = null;
        if (source instanceof HighlightTarget) {
            from = isUser ? ((HighlightTarget) source).getUserRect() : ((HighlightTarget) source).getPhotoRect();
            // Turns window-less-status-bar coordinates into this view's.
            from.offset(-window[0], InflikrApp.getStatusBarHeight() - window[1]);
        }
        if (from == null || from.isEmpty() || !from.contains(x, y)) {
            // Fallback: the bitmap's own size, centred on the finger.
            from = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            from.offset(x - from.centerX(), y - from.centerY());
        }
        // Example: finger at (30, 40) in a 120x80 rect at the origin gives 0.25, 0.5.
        grabX = (x - from.left) / from.width();
        grabY = (y - from.top) / from.height();
        // Never enlarges. Example: 900 px wide caps the long side at 300, so a 600x400 image
        // becomes 300x200.
        float scale = Math.min(1f, getWidth() / 3f / Math.max(from.width(), from.height()));
        dragRect.set(0, 0, from.width() * scale, from.height() * scale);
        moveTo(x, y);
        setVisibility(VISIBLE);
        return true;
    }

    private void moveTo(float x, float y) {
        // Keeps the same point of the scaled image under the finger.
        dragRect.offsetTo(x - grabX * dragRect.width(), y - grabY * dragRect.height());
        hovered = -1;
        for (int i = 0; i < zones.size(); i++) {
            // Zones do not overlap, so at most one matches.
            if (zones.get(i).contains(x, y)) {
                hovered = i;
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (source == null) {
            // Consumes touches even when no drag is active.
            return true;
        }
        // Raw coordinates: the events may have been dispatched to the view the drag started on.
        int[] screen = new int[2];
        getLocationOnScreen(screen);
        moveTo(event.getRawX() - screen[0], event.getRawY() - screen[1]);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int action = hovered >= 0 ? actions.get(hovered) : -1;
            // Copied before finish clears the fields.
            View source = this.source;
            Photo photo = this.photo;
            User user = this.user;
            // Runs before the action, so the highlight is restored and the view hidden before
            // anything opens.
            finish();
            if (action >= 0) {
                run(action, source, photo, user);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Cancel runs no action.
            finish();
        }
        return true;
    }

    private void finish() {
        // Must come before source is cleared.
        if (source instanceof HighlightTarget) {
            ((HighlightTarget) source).restoreAfterHighlight();
        }
        source = null;
        bitmap = null;
        photo = null;
        user = null;
        clearAnimation();
        // INVISIBLE keeps the laid-out size, which the next drag's zones are computed from.
        setVisibility(INVISIBLE);
    }

    private void run(int action, View source, Photo photo, User user) {
        // This view must live in an InflikrActivity.
        InflikrActivity activity = (InflikrActivity) getContext();
        InflikrApp.sendEvent("inflikr", "drop", label(action), null);
        if (source instanceof InflikrListHeaderView) {
            // the profile popup the avatar was held in closes, as after its own buttons
            activity.closeDrawer();
        }
        switch (action) {
            case DOWNLOAD:
                InflikrAnalytics.getInstance().trackPhotoAction(photo, TrackerEvent.Download);
                ImageDownloader.download(activity, photo);
                break;
            case SHARE:
                InflikrAnalytics.getInstance().trackPhotoAction(photo, TrackerEvent.Share);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, photo.getTitle());
                // Shares a link to the large image as text, not the image itself.
                send.putExtra(Intent.EXTRA_TEXT, ImageRequest2.forPhoto(photo, ImageSize.Large, ImageQuality.Lower).getUrl());
                activity.startActivity(Intent.createChooser(send, label(action)));
                break;
            case DROPBOX:
                // The upload blocks, so it goes to the API executor.
                ApiExecutors.apiExecutor.execute(new DropboxUploadRunnable(activity, photo));
                break;
            case STREAM:
                PhotoListTask.startUserStream(activity, user);
                break;
            case FAVORITES:
                PhotoListTask.startUserFavorites(activity, user);
                break;
            case PHOTOS_OF:
                PhotoListTask.startUserPhotoOf(activity, user);
                break;
            case SLIDESHOW:
                // a grid cell opens the lightbox on its photo first; the lightbox goes on from the photo it shows
                InflikrLightboxView.getInstance().startSlideshow(source instanceof InflikrSingleImageView ? (InflikrSingleImageView) source : null);
                break;
            case AIRPLAY:
                if (source instanceof InflikrSingleImageView) {
                    InflikrLightboxView.getInstance().showOnAirPlay((InflikrSingleImageView) source);
                } else {
                    InflikrLightboxView.getInstance().downloadPhoto();
                }
                break;
        }
    }

    private String label(int action) {
        switch (action) {
            case DOWNLOAD:
                return getContext().getString(R.string.download);
            case SHARE:
                return getContext().getString(R.string.share);
            case SLIDESHOW:
                return getContext().getString(R.string.slideshow);
            case AIRPLAY:
                return getContext().getString(R.string.airplay);
            case DROPBOX:
                return getContext().getString(R.string.dropbox);
            case STREAM:
                return getContext().getString(R.string.userPhotostream);
            case FAVORITES:
                return getContext().getString(R.string.userFavorites);
            default:
                return getContext().getString(R.string.userPhotoOf);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (source == null) {
            // Nothing is drawn between drags.
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        for (int i = 0; i < zones.size(); i++) {
            RectF zone = zones.get(i);
            canvas.drawRoundRect(zone, 12, 12, i == hovered ? hoverPaint : zonePaint);
            // Baseline offset centres the text vertically. Example: ascent -17, descent 5 puts the
            // baseline 6 px below the centre.
            canvas.drawText(label(actions.get(i)), zone.centerX(), zone.centerY() - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint);
        }
        // A null source rect draws the whole bitmap, scaled into dragRect.
        canvas.drawBitmap(bitmap, null, dragRect, null);
    }
}
