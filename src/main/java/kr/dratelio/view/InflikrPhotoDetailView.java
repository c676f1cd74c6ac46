/*
 * Shows a photo's details (title, owner with a round avatar, comment, favorite and view counts,
 * extra info and comments) in a tall panel that moves vertically over the lightbox.
 * onAttachedToWindow looks up every child view and wires the handlers, so setPhoto, refreshStats,
 * resizeViews and setY only work once it has run. setPhoto fills the views and reloads the avatar
 * only when the owner object changes, and refreshStats redraws the counts and the favorite icon.
 * resizeViews sizes the spacer, info and comments sections and the panel itself from the
 * activity's systemView height minus status and navigation bar heights, which come from static
 * caches shared by all instances. The overridden setY turns the panel's vertical offset into the
 * lightbox's details alpha.
 */
package kr.dratelio.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.lantevel.photos.Photo;

import java.util.concurrent.atomic.AtomicInteger;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;

public class InflikrPhotoDetailView extends LinearLayout {
    ImageView avatarView;

    private InflikrAdditionalInfoView additionalInfoView;
    private InflikrCommentsView commentsView;
    private View commentButton;
    private ImageView moreButton;
    private TextView commentCountView;
    private TextView commentIconView;
    private View favButton;
    private TextView favCountView;
    private TextView favIconView;
    private View footerView;
    private View headerView;
    /**
     * The photo now shown, or null after setPhoto(null); setPhoto compares its owner with the next
     * photo's owner to decide whether the avatar must be reloaded.
     */
    Photo photo;
    /**
     * Starts true and is set true again on a configuration change; whichever of setPhoto or
     * onSizeChanged sees it first clears it and does its own relayout, so only one of them reacts
     * per change.
     */
    private boolean needsResize = true;
    private View spacerView;
    private View teaserView;
    private TextView ownerView;
    private LayoutInflater inflater;
    private TextView titleView;
    private TextView viewCountView;
    private TextView viewIconView;
    private TextView downloadIconView;
    private View mediaControllerView;
    /**
     * Shared by all instances and advanced once per setPhoto call for non-pro users; starting at
     * 15, the fifth call reaches 20 and shows the teaser, and after that every twentieth call
     * does.
     */
    private static AtomicInteger teaserCounter = new AtomicInteger(15);
    /**
     * Filled once per process by the first non-landscape lookup through either statusBarHeightOf
     * overload and then reused by all instances; later orientation or resource changes do not
     * recompute it.
     */
    private static Integer cachedStatusBarHeight = null;
    /**
     * Filled once per process by the first non-landscape call to navigationBarHeightOf and reused
     * by all instances afterwards.
     */
    private static Integer cachedNavigationBarHeight = null;

    public InflikrPhotoDetailView(final Context context) {
        super(context);
    }

    public InflikrPhotoDetailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public InflikrPhotoDetailView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // All child lookups happen here, so setPhoto, refreshStats, resizeViews and setY
        // dereference null fields if they run before the view is attached.
        commentsView = (InflikrCommentsView) findViewById(R.id.commentsContainer);
        additionalInfoView = (InflikrAdditionalInfoView) findViewById(R.id.addInfo);
        teaserView = findViewById(R.id.detailTeaser);
        spacerView = findViewById(R.id.detailSpacer);
        headerView = findViewById(R.id.detailHeader);
        footerView = findViewById(R.id.detailFooter);
        commentButton = findViewById(R.id.comment);
        favButton = findViewById(R.id.fav);
        titleView = (TextView) findViewById(R.id.photoTitle);
        ownerView = (TextView) findViewById(R.id.photoOwner);
        avatarView = (ImageView) findViewById(R.id.photoAvatar);
        favCountView = (TextView) findViewById(R.id.favCount);
        favIconView = (TextView) findViewById(R.id.favIcon);
        commentCountView = (TextView) findViewById(R.id.commentCount);
        commentIconView = (TextView) findViewById(R.id.commentIcon);
        viewCountView = (TextView) findViewById(R.id.viewCount);
        viewIconView = (TextView) findViewById(R.id.viewIcon);
        downloadIconView = (TextView) findViewById(R.id.downloadIcon);
        mediaControllerView = findViewById(R.id.mediacontroller);
        InflikrAdditionalInfoView.applyTypeface(this);

        // Apply custom typefaces
        favIconView.setTypeface(InflikrApp.getIconTypeface());
        commentIconView.setTypeface(InflikrApp.getIconTypeface());
        viewIconView.setTypeface(InflikrApp.getIconTypeface());
        downloadIconView.setTypeface(InflikrApp.getIconTypeface());

        // The fav icon starts with the same text refreshStats uses for a photo that is not a
        // favorite.
        favIconView.setText("0");
        commentIconView.setText("C");
        viewIconView.setText("1");
        downloadIconView.setText("X");

        // handlers
        moreButton = (ImageView) findViewById(R.id.detailsMore);
        moreButton.setOnClickListener(new LightboxCloseClickListener(this));

        footerView.setOnTouchListener(new PhotoDetailTouchIgnoreListener(this));
        headerView.setOnTouchListener(new PhotoDetailTouchSwallowListener(this));

        downloadIconView.setOnClickListener(new PhotoDetailShareClickListener(this));

        commentButton.setOnClickListener(new PhotoDetailCloseClickListener(this));

        favButton.setOnClickListener(new PhotoDetailDismissClickListener(this));

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        avatarView.setOnClickListener(new PhotoDetailOwnerClickListener(this));

        ownerView.setOnClickListener(new PhotoDetailOwnerTapListener(this));

        teaserView.setOnClickListener(new PhotoDetailProPopupClickListener(this));

        // Sizes the sections right away; needsResize is still true, so the first setPhoto or size
        // change sizes them again.
        resizeViews();
    }

    /**
     * set stats of a photo
     *
     * @param photo the photo
     */
    public void setPhoto(final Photo photo) {

        if (photo != null) {
            // This changes the caller's Photo, so later owner lookups, including loadAvatar, get a
            // non-null owner while someone is signed in. Signed out, the owner may stay null.
            if (photo.getOwner() == null) {
                // fall back to the current user as owner
                photo.setOwner(InflikrApp.getUser());
            }

            // Owners are compared by reference: a new Photo sharing the same owner object keeps
            // the current avatar and owner name, while a different owner object with the same id
            // still causes a reload.
            if (this.photo == null || photo.getOwner() != this.photo.getOwner()) {
                this.photo = photo;

                // Without an owner no avatar URL can be built, so the avatar is cleared instead.
                if (photo.getOwner() != null) {
                    loadAvatar(photo);
                } else {
                    setBitmapAvatar(null);
                }

                ownerView.setText(photo.getOwner() != null ? photo.getOwner().getName() : null);

            } else {
                this.photo = photo;
            }

            titleView.setText(photo.getTitle());

            // These two counts are written again by refreshStats at the end; the view count is
            // only written here.
            commentCountView.setText("" + photo.getComments());
            favCountView.setText("" + photo.getFavorites());
            viewCountView.setText("" + photo.getViews());
            additionalInfoView.setPhoto(photo);
            additionalInfoView.loadLocation(photo);

            if (needsResize) {
                needsResize = false;
                resizeViews();
            }
            // Non-pro users see the teaser on every twentieth call counted across all instances;
            // for pro users this call hides it.
            if (!InflikrApp.isPro(getContext(), null)) {
                teaserView.setVisibility((teaserCounter.incrementAndGet() % 20 == 0) ? VISIBLE : INVISIBLE);
            } else {
                teaserView.setVisibility(INVISIBLE);
            }

        } else {
            // A null photo clears every text and the avatar; refreshStats below then does nothing
            // because photo is null.
            this.photo = null;
            commentCountView.setText(null);
            favCountView.setText(null);
            viewCountView.setText(null);
            ownerView.setText(null);
            titleView.setText(null);
            setBitmapAvatar(null);

        }
        refreshStats();

    }

    public void showTeaser() {
        // Only non-pro users get the teaser shown; hideTeaser hides it for everyone.
        if (!InflikrApp.isPro(getContext(), null)) {
            teaserView.setVisibility(VISIBLE);
        }
    }

    public void hideTeaser() {
        teaserView.setVisibility(INVISIBLE);
    }

    /**
     * returns the y position of this view
     *
     * @return y position of this view
     */
    public float getStartY() {
        // onSizeChanged parks the panel at the status bar height, so this gives the offset below
        // that resting point; with a 63 px status bar and getY() of 63 it returns 0.
        return getY()-getStatusBarHeight();
    }

    /**
     * With H as the measured height of the activity's systemView and s and n the status and
     * navigation bar heights, the spacer gets H minus twice the header, the teaser, the media
     * controller, n and s; additional info gets H minus the header, n and s; comments get H minus
     * n and s.
     */
    final void resizeViews() {
        AppLogger.logDebug("InflikrPhotoDetailView", "sizeView : " + (this != InflikrLightboxView.getInstance().getAlternate()));
        // Any exception, including a context that is not an Activity or a missing systemView, is
        // logged, and heights not yet assigned stay as they were.
        try {
            final String ENABLE_TRANSLUCENT_DECOR_RES_NAME = "config_enableTranslucentDecor";

            final int resourceIdTranslucentDecor = this.getResources().getIdentifier(ENABLE_TRANSLUCENT_DECOR_RES_NAME, "bool", "android");
            final boolean translucentDecor = resourceIdTranslucentDecor != 0 && this.getResources().getBoolean(resourceIdTranslucentDecor);

            int resourceId = this.getResources().getIdentifier("navigation_bar_height", "dimen",
                    "android");
            final int defaultNavigationHeight = resourceId > 0 ? this.getResources().getDimensionPixelSize(resourceId) : 0;

            resourceId = this.getResources().getIdentifier("navigation_bar_height", "dimen",
                    "android");
            final int navigationHeight = resourceId > 0 ? this.getResources().getDimensionPixelSize(resourceId) : 0;

            View systemView = ((Activity) (getContext())).findViewById(R.id.systemView);

            spacerView.getLayoutParams().height = systemView
                    .getMeasuredHeight() - headerView.getMeasuredHeight() * 2 - teaserView.getMeasuredHeight() - mediaControllerView.getMeasuredHeight() - getNavigationBarHeight() - getStatusBarHeight();

            additionalInfoView.getLayoutParams().height = systemView
                    .getMeasuredHeight() - headerView.getMeasuredHeight() - getNavigationBarHeight() - getStatusBarHeight();

            commentsView.getLayoutParams().height = systemView
                    .getMeasuredHeight() - getNavigationBarHeight() - getStatusBarHeight();

            final ViewGroup.LayoutParams layoutParams = getLayoutParams();

            // navigationHeight comes straight from the system resource, unlike
            // getNavigationBarHeight, which is 0 in landscape or without the translucent-decor
            // resource; with H 1920, both bar values 0 and navigationHeight 126, the panel becomes
            // 3840 - 126 + 1920 = 5634 px tall.
            final int desiredHeight = systemView.getMeasuredHeight()*2 - navigationHeight - getNavigationBarHeight();

            layoutParams.height = desiredHeight+systemView.getMeasuredHeight()-getStatusBarHeight()-getNavigationBarHeight();

            // Changing LayoutParams fields alone does not relayout, so this pass makes the new
            // heights take effect.
            requestLayout();
            AppLogger.logDebug("InflikrPhotoDetailView", "m_spacer.getLayoutParams().height = " + spacerView.getLayoutParams().height);
            AppLogger.logDebug("InflikrPhotoDetailView", "m_addInfo.getLayoutParams().height = " + additionalInfoView.getLayoutParams().height);
            AppLogger.logDebug("InflikrPhotoDetailView", "m_commentsContainer.getLayoutParams().height = " + commentsView.getLayoutParams().height);
            AppLogger.logDebug("InflikrPhotoDetailView", "getLayoutParams().height = " + getLayoutParams().height);
            AppLogger.logDebug("InflikrPhotoDetailView", "getY = " + getY());
        } catch (Exception e) {
            InflikrApp.logException(e);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        AppLogger.logDebug("InflikrPhotoDetailView", "onConfigurationChanged : " + newConfig + (this != InflikrLightboxView.getInstance().getAlternate()));
        // Only marks the need; the resize happens in the next setPhoto or onSizeChanged.
        needsResize = true;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // On the first size change after a resize became due, the panel is parked at the status
        // bar height, which through setY also resets the details alpha to 0, and a refresh
        // runnable is posted 50 ms later.
        if (needsResize) {
            AppLogger.logDebug("InflikrPhotoDetailView", "onSizeChanged : " + w + ":" + oldw + " " + h + ":" + oldh + " " + (this != InflikrLightboxView.getInstance().getAlternate()));
            needsResize = false;
            setY(getStatusBarHeight());
            postDelayed(new PhotoDetailRefreshRunnable(this), 50);
        }

    }

    public int getNavigationBarHeight() {
        return navigationBarHeightOf(this);
    }

    public static int navigationBarHeightOf(View view) {
        int result = 0;

        // In landscape it returns 0 without reading or filling the cache; otherwise the first call
        // fixes the value for the process: 0 when the translucent-decor bool resource does not
        // exist, else the system navigation_bar_height in pixels.
        if (InflikrApp.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            if (cachedNavigationBarHeight == null) {
                final String ENABLE_TRANSLUCENT_DECOR_RES_NAME = "config_enableTranslucentDecor";

                // only the presence of the resource is checked
                final int resourceIdTranslucentDecor = view.getResources().getIdentifier(ENABLE_TRANSLUCENT_DECOR_RES_NAME, "bool", "android");
                final boolean translucentDecor = resourceIdTranslucentDecor != 0;

                if (!translucentDecor) {
                    cachedNavigationBarHeight = 0;
                } else {
                    final int resourceId = view.getResources().getIdentifier("navigation_bar_height", "dimen",
                            "android");
                    if (resourceId > 0) {
                        cachedNavigationBarHeight = view.getResources().getDimensionPixelSize(resourceId);
                    }
                }
                AppLogger.logDebug("InflikrPhotoDetailView", "navigation_bar_height = " + cachedNavigationBarHeight);
            }
            result = cachedNavigationBarHeight;

        }
        return result;
    }

    public int getStatusBarHeightWhen(boolean portrait) {
        return statusBarHeightOf(this, portrait);
    }

    public static int statusBarHeightOf(View view, boolean portrait) {
        int result = 0;
        // Passing portrait true forces the lookup even while the app orientation is landscape; the
        // cache is shared with the one-argument overload, so whichever runs first decides the
        // value.
        if (portrait || InflikrApp.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            if (cachedStatusBarHeight == null) {
                final String ENABLE_TRANSLUCENT_DECOR_RES_NAME = "config_enableTranslucentDecor";

                // only the presence of the resource is checked
                final int resourceIdTranslucentDecor = view.getResources().getIdentifier(ENABLE_TRANSLUCENT_DECOR_RES_NAME, "bool", "android");
                final boolean translucentDecor = resourceIdTranslucentDecor != 0;

                if (!translucentDecor) {
                    cachedStatusBarHeight = 0;
                } else {
                    final int resourceId = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        cachedStatusBarHeight = view.getResources().getDimensionPixelSize(resourceId);
                    }
                }
                AppLogger.logDebug("InflikrPhotoDetailView", "status_bar_height = " + cachedStatusBarHeight);
            }
            result = cachedStatusBarHeight;
        }
        return result;
    }

    public int getStatusBarHeight() {
        return statusBarHeightOf(this);
    }

    public static int statusBarHeightOf(View view) {
        int result = 0;
        // Same result as the two-argument overload with portrait false: 0 in landscape, otherwise
        // the cached status bar height, which is 0 when the translucent-decor resource does not
        // exist.
        if (InflikrApp.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            if (cachedStatusBarHeight == null) {
                final String ENABLE_TRANSLUCENT_DECOR_RES_NAME = "config_enableTranslucentDecor";

                final int resourceIdTranslucentDecor = view.getResources().getIdentifier(ENABLE_TRANSLUCENT_DECOR_RES_NAME, "bool", "android");
                final boolean translucentDecor;
                if (resourceIdTranslucentDecor == 0) {
                    translucentDecor = false;
                } else {
                    // the value is read but only the presence of the resource counts
                    view.getResources().getBoolean(resourceIdTranslucentDecor);
                    translucentDecor = true;
                }

                if (!translucentDecor) {
                    cachedStatusBarHeight = 0;
                } else {
                    final int resourceId = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        cachedStatusBarHeight = view.getResources().getDimensionPixelSize(resourceId);
                    }
                }
                AppLogger.logDebug("InflikrPhotoDetailView", "status_bar_height = " + cachedStatusBarHeight);
            }
            result = cachedStatusBarHeight;
        }
        return result;
    }

    /**
     * requests the buddy icon of the photo owner as avatar picture
     *
     * @param photo the photo that owner we want to see
     */
    public void loadAvatar(final Photo photo) {
        // Clearing first keeps the previous owner's picture from showing while the new one
        // downloads; the owner must be non-null, which setPhoto ensures before calling this.
        setBitmapAvatar(null);
        final String avatarUrl = "http://www.flickr.com/buddyicons/" + photo.getOwner().getId() + ".jpg";
        InflikrBuddyIconView.initResources((InflikrActivity) getContext());
        // The request goes to the shared buddy-icon cache keyed by "user" plus the owner id, so
        // photos of one owner share one cached image; the photo travels with the request.
        ImageDownloader.enqueue(ImageRequest.obtain(this, InflikrBuddyIconView.buddyCache, ImageRequest2.forUrl(avatarUrl, "user" + photo.getOwner().getId()), photo));
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setBitmapAvatar(Bitmap bitmap) {
        // Null clears the image; any bitmap is passed through ViewUtils.makeCircular before being
        // shown.
        avatarView.setImageBitmap(bitmap == null ? null : ViewUtils.makeCircular(bitmap));
    }

    public void refreshStats() {
        if (photo != null) {
            commentCountView.setText("" + photo.getComments());
            favCountView.setText("" + photo.getFavorites());
            // The favorite state switches the icon text between "!" and "0" and its color between
            // the app accent color and white.
            if (photo.isFavorite()) {
                favIconView.setText("!");
                favIconView.setTextColor(InflikrApp.getAccentColor());
            } else {
                favIconView.setText("0");
                favIconView.setTextColor(Color.WHITE);
            }
        }
    }

    public View getFooter() {
        return footerView;
    }

    @Override
    public void setY(float y) {
        // Only the instance that is not the lightbox's alternate logs and drives the details
        // alpha; the alternate moves without touching it.
        if (this != InflikrLightboxView.getInstance().getAlternate()) {
            AppLogger.logDebug("InflikrPhotoDetailView", "setY : " + y + " " + (this != InflikrLightboxView.getInstance().getAlternate()));
        }
        // The alpha grows linearly with the distance from the status-bar resting point, 200 at a
        // full range, clamped to 0..150; with range 1000 and status bar 63, y 563 gives 100, y 63
        // gives 0 and y 863 gives 160, clamped to 150.
        float range = Math.abs(InflikrLightboxView.getInstance().getMeasuredHeight() - footerView.getMeasuredHeight() * 2 - getNavigationBarHeight());
        if (this != InflikrLightboxView.getInstance().getAlternate()) {
            float detailsAlpha = 200f / range * Math.abs(y - getStatusBarHeight());
            if (this != InflikrLightboxView.getInstance().getAlternate()) {
                AppLogger.logDebug("InflikrPhotoDetailView", "alpha " + y + " " + range + " : " + detailsAlpha);
            }
            InflikrLightboxView.getInstance().setDetailsAlpha(Math.min(Math.max((int) detailsAlpha, 0), 150));
        }

        super.setY(y);
    }

    public void reloadComments() {
        // Hands the current photo, which may be null, to the comments view to load again.
        commentsView.setPhoto(photo);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    public void setX(float x) {
        super.setX(x);
    }

    @Override
    public void setAlpha(final float alpha) {
        super.setAlpha(alpha);
    }

}
