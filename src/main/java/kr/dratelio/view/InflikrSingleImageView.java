/*
 * Custom list cell that draws one photo (or an end-of-stream marker) straight onto a Canvas and
 * sizes itself for the stream adapter's current layout mode. bind() resets the cell for a new
 * position and caches its text. It then computes the target rectangle through computeImageRect()
 * and starts a PhotoLoadTask. Loaded pixels arrive through setImageBitmap(), which refines the
 * aspect ratio, the cell rectangle or the centred crop before invalidating. onMeasure, onLayout
 * and onDraw read the shared photoRect, photoWidth and computedHeight fields. Executors, the
 * bitmap cache and the 1x1 error and empty marker bitmaps are static and created once.
 */
package kr.dratelio.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.googlecode.lantevel.photos.Photo;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.RemoteConfig;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.BasePhotoAdapter;
import kr.dratelio.adapter.LayoutMode;
import kr.dratelio.analytics.InflikrAnalytics;
import kr.dratelio.analytics.TrackerEvent;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.NamedThreadFactory;
import kr.dratelio.cache2.RejectedTaskHandler;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.dragdrop.DragAndDropListener;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;
import kr.dratelio.layout2.PhotoList;
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.storage.DeviceManager;

/**
 * View that loads, display and dispose one image
 * It implements a photo frame with information and button
 */
public class InflikrSingleImageView extends View implements View.OnClickListener, HighlightTarget {

    // Bitmap and rectangles

    private Bitmap         bitmap;
    /**
     * Source crop inside the bitmap; when null, onDraw scales the whole bitmap into photoRect.
     */
    private Rect   bitmapSourceRect;

    private float       scrollOffset;
    /**
     * Current fade alpha, 0 to 255; any value below 255 makes onDraw paint the placeholder under
     * the bitmap.
     */
    private int bitmapAlpha = 255;
    /**
     * Last colour passed to setColor; it starts at 0, so only a different value triggers a repaint
     * of the paints.
     */
    private int currentTheme;

    private Photo photo;
    private RectF drawBounds;
    private RectF  photoRect;
    private Rect   blankIconBounds;

    private RectF userRect;

    /**
     * Width basis for the cell: the full width in Justified mode, and three times the cell width
     * in the other modes (onMeasure divides by 3).
     */
    private volatile float       photoWidth;
    /**
     * Height reported by onMeasure, including any first-row offset above the photo.
     */
    private volatile float       computedHeight;
    private int                  position;

    private String ownerLabel;
    private Paint  bitmapPaint;
    private String title;

    /**
     * Given in dp and scaled to pixels in init(); bind() overwrites it with pixel values for each
     * layout mode.
     */
    private float bottomMargin = 45;

    private boolean userHighlighted;
    private boolean photoHighlighted;


    ThreadLocal<Throwable> lastError = new ThreadLocal<>();
    private Paint emptyBackgroundPaint;
    private Paint errorBackgroundPaint;
    private Paint placeholderPaint;
    private Paint photoBackgroundPaint;
    private Paint photoFramePaint;

    //caching of info string
    private String                   dateText;
    private String                   commentsText;
    private String                   favoritesText;
    private final Rect dateBounds       = new Rect();
    private final Rect commentsBounds   = new Rect();
    private final Rect favoritesBounds  = new Rect();

    private String        starEmptyIcon;
    private String        pictureIcon;
    private String        commentIcon;
    private String        blankIcon;

    private Paint         iconPaint;
    private TextPaint     infoPaint;
    private TextPaint     titlePaint;
    private TextPaint     pictureIconPaint;
    private TextPaint     errorPaint;
    private TextPaint     emptyPaint;
    private InflikrActivity activity;

    private final Rect starEmptyBounds  = new Rect();

    private final Rect pictureIconBounds   = new Rect();

    /**
     * Starts at -1 so the first bind() never takes the same-photo early return.
     */
    private int lastOrientation = -1;
    private String            starIcon;
    private NinePatchDrawable shadowDrawable;
    private Rect              badgeStrokeBounds = new Rect();
    private Rect              badgeFillBounds = new Rect();
    private Paint             badgeFillPaint;
    private Paint             badgeStrokePaint;

    private int   darkOverlayColor   = Color.argb(200, 10, 10, 10);
    private int   darkBackgroundColor = Color.argb(200, 0, 12, 23);
    private int   darkFrameColor      = Color.argb(255, 0, 0, 0);
    private int   lightOverlayColor   = Color.argb(200, 240, 240, 240);
    private int   lightBackgroundColor = Color.argb(200, 255, 255, 255);
    private int   lightFrameColor      = Color.argb(255, 255, 255, 255);

    private float borderWidth = 1;
    /**
     * Width divided by height of the photo; -1 means unknown until the first bitmap arrives in
     * setImageBitmap().
     */
    private float aspectRatio;
    /**
     * Single glyph drawn in the symbol typeface as the video badge; its bounds are measured once
     * in init() for centring.
     */
    private String            badgeText;
    private final Rect placeholderBounds = new Rect();
    private String            frownGlyph;
    private final Rect frownBounds       = new Rect();
    /**
     * Static 1x1 marker compared by reference in onDraw; when the current bitmap is this object,
     * the empty background and glyph are shown instead of pixels.
     */
    private static Bitmap         emptyBitmap;
    public AnimatorSet alphaAnimator;
    /**
     * Last event seen by dispatchTouchEvent, kept so onClick can tell where the tap landed.
     */
    private MotionEvent lastTouchEvent;
    private Bitmap avatarBitmap;

    static BitmapCache bitmapCache;
    static Executor    hiResExecutor;
    private static Executor    smallExecutor;
    /**
     * Static 1x1 marker compared by reference in onDraw to select the error background and frown
     * glyph.
     */
    static Bitmap         errorBitmap;
    /**
     * Reused by onDraw on every frame to avoid an allocation; only right and bottom are updated
     * there.
     */
    private RectF measuredBounds;
    static Drawable previousDrawable;
    static Drawable emptyDrawable = null;

    /**
     * When true and no photo is bound, onDraw draws three dots instead of a photo.
     */
    private boolean           endReached;


    public InflikrSingleImageView(Context context) {
        super(context);
        init();
    }

    public InflikrSingleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InflikrSingleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Initialize fields and listeners */

    protected void init() {
        // initResources runs first so the static executors, cache and marker bitmaps exist before
        // any bind or draw.
        activity = InflikrApp.getMainActivity();
        initResources(getContext());

        emptyBackgroundPaint = new Paint();
        errorBackgroundPaint = new Paint();
        placeholderPaint = new Paint();
        photoBackgroundPaint = new Paint();
        photoFramePaint = new Paint();
        photoRect = new RectF();
        userRect = new RectF();
        drawBounds = new RectF();
        blankIconBounds = new Rect();
        measuredBounds = new RectF(0,0,0,0);

        // Converts the dp defaults of bottomMargin and borderWidth to pixels, e.g. 45 at density 2
        // gives 90.
        bottomMargin *= InflikrApp.getDensity();

        borderWidth *= InflikrApp.getDensity();

        // initialize drag listener
        setOnTouchListener(new DragAndDropListener());
        setOnClickListener(this);

        // All text paints must exist before setColor at the end of init(), because setColor writes
        // into each of them.
        titlePaint = createTextPaint(InflikrApp.getTextTypeface(), ViewUtils.dpToPx(16));
        infoPaint = createTextPaint(InflikrApp.getTextTypeface(), ViewUtils.dpToPx(15));
        iconPaint = createTextPaint(InflikrApp.getIconTypeface(), ViewUtils.dpToPx(15));
        pictureIconPaint = createTextPaint(InflikrApp.getIconTypeface(), ViewUtils.dpToPx(30));
        errorPaint = createTextPaint(InflikrApp.getIconTypeface(), ViewUtils.dpToPx(30));
        emptyPaint = createTextPaint(InflikrApp.getIconTypeface(), ViewUtils.dpToPx(30));
        starIcon = getContext().getString(R.string.icon_star);
        starEmptyIcon = getContext().getString(R.string.icon_star_empty);
        pictureIcon = getContext().getString(R.string.icon_picture);
        commentIcon = getContext().getString(R.string.icon_comment_alt);
        blankIcon = getContext().getString(R.string.icon_circle_blank);
        frownGlyph = getContext().getString(R.string.icon_frown);

        // Glyph bounds are measured once here; onDraw centres each glyph by subtracting its
        // bounds' centre from the target centre.
        iconPaint.getTextBounds(starEmptyIcon, 0, starEmptyIcon.length(), starEmptyBounds);
        pictureIconPaint.getTextBounds(pictureIcon, 0, pictureIcon.length(), pictureIconBounds);
        pictureIconPaint.getTextBounds(frownGlyph, 0, frownGlyph.length(), frownBounds);
        iconPaint.getTextBounds(commentIcon, 0, commentIcon.length(), commentIconBounds);
        iconPaint.getTextBounds(blankIcon, 0, blankIcon.length(), blankIconBounds);


        // Temporary width until bind() or onLayout replaces it with the photo's own width.
        photoWidth = InflikrApp.getScreenSize().x;

        shadowDrawable = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.drawer_shadow_bottom);

        bitmapPaint = new Paint();
        bitmapPaint.setAlpha(bitmapAlpha);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        badgeText = "8";

        badgeStrokePaint = createTextPaint(InflikrApp.getSymbolTypeface(), ViewUtils.dpToPx(35));
        badgeStrokePaint.setColor(Color.GRAY);
        badgeStrokePaint.setStyle(Paint.Style.STROKE);
        badgeStrokePaint.setStrokeWidth(ViewUtils.dpToPx(1));
        badgeStrokePaint.setAlpha(200);
        badgeStrokePaint.getTextBounds(badgeText, 0, badgeText.length(), badgeStrokeBounds);
        badgeFillPaint = createTextPaint(InflikrApp.getSymbolTypeface(), ViewUtils.dpToPx(35));
        badgeFillPaint.setColor(Color.WHITE);
        badgeFillPaint.setAlpha(200);
        badgeFillPaint.getTextBounds(badgeText, 0, badgeText.length(), badgeFillBounds);

        // Applies the app theme last, after every paint it touches has been created.
        setColor(InflikrApp.getTheme());

    }


    public void setColor(int newColor) {
        if (newColor != currentTheme) {
            // Color.BLACK selects the dark palette and any other value the light one. currentTheme
            // starts at 0, so a first call with 0 leaves the paints at their creation colours.
            if (newColor == Color.BLACK) {
                placeholderPaint.setColor(darkOverlayColor);
                photoBackgroundPaint.setColor(darkBackgroundColor);
                photoFramePaint.setColor(darkFrameColor);
                titlePaint.setColor(Color.WHITE);
                infoPaint.setColor(Color.LTGRAY);
                iconPaint.setColor(Color.LTGRAY);
                pictureIconPaint.setColor(darkFrameColor);
                errorBackgroundPaint.setColor(Color.parseColor("#6b120f"));
                emptyBackgroundPaint.setColor(Color.parseColor("#5e3306"));
                errorPaint.setColor(Color.parseColor("#dd1812"));
                emptyPaint.setColor(Color.parseColor("#f77f00"));
            } else {
                placeholderPaint.setColor(lightOverlayColor);
                photoBackgroundPaint.setColor(lightBackgroundColor);
                photoFramePaint.setColor(lightFrameColor);
                titlePaint.setColor(InflikrApp.getTitleColor());
                infoPaint.setColor(InflikrApp.getInfoColor());
                iconPaint.setColor(InflikrApp.getInfoColor());
                pictureIconPaint.setColor(lightFrameColor);
                errorBackgroundPaint.setColor(Color.parseColor("#f7bcb8"));
                emptyBackgroundPaint.setColor(Color.parseColor("#f6caab"));
                errorPaint.setColor(Color.parseColor("#f86960"));
                emptyPaint.setColor(Color.parseColor("#ef8236"));
            }
            currentTheme = newColor;
        }
    }

    /**
     * Builds an anti-aliased paint that is white until setColor recolours it, using the app
     * density and the given size in pixels.
     */
    private TextPaint createTextPaint(Typeface typeface, float textSize) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.density = InflikrApp.getDensity();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(3);
        textPaint.setTextSize(textSize);

        textPaint.setTypeface(typeface);
        return textPaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (photo != null) {

                //copy all member fields to locals so they don't get modified
                Photo p = photo;
                Bitmap bm = bitmap;
                Rect sourceRect = bitmapSourceRect;
                RectF measuredBounds = this.measuredBounds;
                // Right and bottom of measuredBounds follow the current measured size; left and
                // top stay at 0 from init().
                measuredBounds.bottom = getMeasuredHeight();
                measuredBounds.right = getMeasuredWidth();
                // The video badge depends only on the media string being exactly "video".
                boolean isVideo = "video".equals(p.getMedia());
                // the video badge is only drawn over a real bitmap, not over the error or empty markers
                boolean bitmapShown = true;
                // Drawing the placeholder under a bitmap whose alpha is below 255 lets the fade-in
                // reveal the photo over the placeholder, not over the parent.
                if (photoRect != null && (bm == null || bitmapAlpha != 255)) {
                    canvas.drawRect(photoRect, placeholderPaint);
                }
                // Both marker bitmaps are compared by identity, so a real bitmap never matches
                // them even if it is also 1x1.
                if (photoRect != null && bm == errorBitmap) {

                    canvas.drawRect(photoRect, errorBackgroundPaint);
                    canvas.drawText(frownGlyph, (photoRect.centerX() - frownBounds.centerX()) , photoRect.centerY() - frownBounds.centerY(), errorPaint);
                    bitmapShown = false;

                } else if (photoRect != null && bm == emptyBitmap) {
                    canvas.drawRect(photoRect, emptyBackgroundPaint);
                    canvas.drawText(frownGlyph, (photoRect.centerX() - frownBounds.centerX()) , photoRect.centerY() - frownBounds.centerY(), emptyPaint);
                    bitmapShown = false;
                } else if (photoRect != null && bm != null && sourceRect != null) {
                    // After getPhotoRect() sets photoHighlighted, the bitmap and the video badge
                    // are skipped until restoreAfterHighlight() clears the flag.
                    if (!photoHighlighted) {
                        canvas.drawBitmap(bm, sourceRect, photoRect, bitmapPaint);
                    }

                } else if (photoRect != null && bm != null && !photoHighlighted) {
                    canvas.drawBitmap(bm, null, photoRect, bitmapPaint);
                }

                if (isVideo && bitmapShown && !photoHighlighted && bm != null && photoRect != null) {
                    canvas.drawText(badgeText, (photoRect.centerX() - badgeFillBounds.centerX()) , photoRect.centerY() - badgeFillBounds.centerY(), badgeFillPaint);
                    canvas.drawText(badgeText, (photoRect.centerX() - badgeStrokeBounds.centerX()) , photoRect.centerY() - badgeStrokeBounds.centerY(), badgeStrokePaint);
                }
            } else if (endReached) {
                // The end-of-stream marker is three blank-circle glyphs centred in photoRect, 45dp
                // apart; photoRect here comes from setEndReached.
                canvas.drawText(blankIcon, photoRect.centerX() - blankIconBounds.centerX() - ViewUtils.dpToPx(45),
                        photoRect.centerY() - blankIconBounds.centerY(), iconPaint);
                canvas.drawText(blankIcon, photoRect.centerX() - blankIconBounds.centerX(),
                        photoRect.centerY() - blankIconBounds.centerY(), iconPaint);
                canvas.drawText(blankIcon, photoRect.centerX() - blankIconBounds.centerX() + ViewUtils.dpToPx(45),
                        photoRect.centerY() - blankIconBounds.centerY(), iconPaint);
            }
        } catch (NullPointerException npe) {
            // Any null field hit while drawing is logged and the rest of the frame is skipped
            // instead of crashing the UI thread.
            InflikrApp.logException(npe);
        }
    }


    /**
     * When bind() found no medium size (aspectRatio == -1), the first non-null bitmap sets it,
     * e.g. 800x600 gives 1.333.
     */
    final void setImageBitmap(Bitmap b) {
        if (aspectRatio == -1 && b != null) {
            aspectRatio = (float) b.getWidth() / b.getHeight();
        }

        bitmap = b;

        Photo photo = this.photo;

        InflikrActivity activity = this.activity;
        if (bitmap != null && photo != null && activity != null) {
            BasePhotoAdapter adapter = activity.getStreamAdapter();
            // Grid and List cells recompute their whole rectangle; in other modes only the centred
            // crop is recomputed, and only when the medium size is the blank size or the photo
            // set's layout is not ready.
            if (adapter != null && (adapter.getLayoutMode() == LayoutMode.Grid || adapter.getLayoutMode() == LayoutMode.List)) {
                computeImageRect();

            } else if (adapter != null && adapter.getPhotoSet() != null && (photo.getMediumSize() == PhotoList.blankSize || !adapter.getPhotoSet().isLayoutReady())) {
                computeSourceRect(bitmap);
            }
        }

        // Invalidates in every case, including a null bitmap, so a cleared cell repaints as a
        // placeholder.
        invalidate();
    }


    @SuppressLint("NewApi")
    public void computeImageRect() {

        // Dereferences activity and its stream view without checks, so bind() must have set
        // activity first.
        AppLogger.logDebug("InflikrPhotoImageView", "computeImageRect with " + activity.getStreamView().getMeasuredWidth());

        if (activity.getStreamAdapter().getLayoutMode() == LayoutMode.Justified && photo != null) {
            float newComputedHeight = 0;


            // Only the first justified item (position 0 or below) is pushed down by the firstRow
            // dimension.
            if (position <= 0) {
                //account for padding!!
                newComputedHeight = activity.getResources().getDimension(R.dimen.firstRow);
            }

            float paddingTop = borderWidth;
            float imageWidth = photo.getWidth(InflikrApp.getOrientation(), activity.getStreamView().getMeasuredWidth()) - borderWidth;
            float imageHeight = photo.getHeight(InflikrApp.getOrientation(), InflikrApp.getScreenSize().x) - borderWidth/2;
            // A photo with no left neighbour gets left padding; it gets right padding only when it
            // has a right neighbour but no left one. A photo alone on its row gets both, e.g.
            // border 4 and width 300 gives left 4, right 4 + 296 - 4 = 296.
            float paddingRight = photo.getRight(InflikrApp.getOrientation()) != null && photo.getLeft(InflikrApp.getOrientation()) == null ? borderWidth : 0;
            float paddingLeft = photo.getLeft(InflikrApp.getOrientation()) == null ? borderWidth : 0;

            if (photo.getLeft(InflikrApp.getOrientation()) == null && photo.getRight(InflikrApp.getOrientation()) == null) {
                paddingLeft = borderWidth;
                paddingRight = borderWidth;
            }

            photoRect.left = paddingLeft;
            photoRect.top = paddingTop + newComputedHeight;
            photoRect.right = photoRect.left + imageWidth - paddingRight;
            // The bottom includes bottomMargin, which bind() sets to 0 in Justified mode.
            photoRect.bottom = bottomMargin + imageHeight + newComputedHeight;

            photoWidth = photo.getWidth(InflikrApp.getOrientation(), InflikrApp.getScreenSize().x);
            // computedHeight adds the first-row offset to the photo's layout height; onMeasure
            // reports it.
            computedHeight = newComputedHeight + photo.getHeight(InflikrApp.getOrientation(), InflikrApp.getScreenSize().x);

            if (bitmap != null && (photo.getMediumSize() == PhotoList.blankSize || !activity.getStreamAdapter().getPhotoSet().isLayoutReady())) {
                computeSourceRect(bitmap);
            }
            // Always re-requests layout in Justified mode, because the width and height may change
            // with the photo or orientation.
            requestLayout();

        } else {
            if (bitmapSourceRect == null) {
                bitmapSourceRect = new Rect();
            }

            float oldComputedHeight = computedHeight;
            float filterHeight = 0;

            // Positions 0 to 2 form the first row of three square cells and get the firstRow
            // offset.
            if (position <= 2) {
                filterHeight = activity.getResources().getDimension(R.dimen.firstRow);
            }

            photoRect.top = borderWidth + filterHeight;
            photoRect.left = borderWidth;
            // Square cell of one third of photoWidth inset by borderWidth, e.g. photoWidth 1080
            // and border 3 gives 3..357 on both axes and computedHeight 354 + 6 = 360.
            photoRect.bottom = photoWidth /3 - borderWidth + filterHeight;
            photoRect.right = photoWidth/3 - borderWidth;
            computedHeight = photoRect.height() + filterHeight + borderWidth * 2;

            bitmapSourceRect.left = 0;
            bitmapSourceRect.top = 0;

            if (bitmap != null) {
                computeSourceRect(bitmap);

                // Layout is requested only when a bitmap is present and the height actually
                // changed.
                if (computedHeight != oldComputedHeight) {
                    requestLayout();
                }
            }

        }
    }

    /**
     * Computes the centered square part of the bitmap that is drawn.
     */
    public void computeSourceRect(Bitmap b) {
        // A null bitmap leaves the previous crop unchanged.
        if (b != null) {
            if (bitmapSourceRect == null) {
                bitmapSourceRect = new Rect();
            }
            bitmapSourceRect.top = 0;
            bitmapSourceRect.left = 0;

            // Landscape crops horizontally: 800x600 gives left 100, right 700, top 0, bottom 600.
            // Portrait 600x800 gives top 100, bottom 700. A square falls into the else branch and
            // uses the whole bitmap.
            if (b.getWidth() > b.getHeight()) {
                bitmapSourceRect.left = (b.getWidth() - b.getHeight()) / 2;
                bitmapSourceRect.right = bitmapSourceRect.left + b.getHeight();
                bitmapSourceRect.bottom = bitmapSourceRect.top + b.getHeight();
            } else {
                bitmapSourceRect.top = (b.getHeight()  - b.getWidth() ) / 2;
                bitmapSourceRect.right = bitmapSourceRect.left + b.getWidth();
                bitmapSourceRect.bottom = bitmapSourceRect.top + b.getWidth();
            }
        }


    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLogger.logDebug("InflikrPhotoImageView", "new size " + w + "x" + h + " " + getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputes the justified size from the photo before the superclass lays out; here the
        // extra space for the first item is a fixed 45dp.
        if (activity.getStreamAdapter().getLayoutMode() == LayoutMode.Justified && photo != null) {
            photoWidth = photo.getWidth(InflikrApp.getOrientation(), InflikrApp.getScreenSize().x);
            float paddingTop = 0;

            if (position <= 0) {
                paddingTop = ViewUtils.dpToPx(45);
            }
            computedHeight = paddingTop + photo.getHeight(InflikrApp.getOrientation(), InflikrApp.getScreenSize().x);
        }

        super.onLayout(changed, left, top, right, bottom);
    }





    /**
     * Clearing photo makes onDraw take the endReached branch, and the width is taken from the
     * parent, which must be a View.
     */
    public void setEndReached(boolean newState) {
        endReached = newState;
        photo = null;
        photoWidth = ((View)getParent()).getMeasuredWidth();

        computedHeight = 0;
        if (endReached) {
            // The cell is 45dp tall while the end marker is shown, and 0 otherwise.
            computedHeight = ViewUtils.dpToPx(45);
        }

        photoRect.left = borderWidth;
        photoRect.top = borderWidth;
        // Spans the full parent width: borderWidth + width - borderWidth.
        photoRect.right = photoRect.left + photoWidth - borderWidth;
        photoRect.bottom = computedHeight - borderWidth + bottomMargin;


        requestLayout();
    }


    public void bind(Photo p, final int pos, boolean bindDrawers, InflikrActivity activity) {

        // Scroll offset and fade alpha are reset before the early return, so a rebound cell always
        // starts fully opaque.
        scrollOffset = 0;
        bitmapAlpha = 255;
        this.activity = activity;
        setColor(InflikrApp.getTheme());


        // Justified: 2dp border and no margin. Other modes: 1dp border and no margin without
        // drawers, or no border and a 45dp bottom margin with drawers.
        if (activity.getStreamAdapter().getLayoutMode() == LayoutMode.Justified) {
            bottomMargin = 0;
            borderWidth = ViewUtils.dpToPx(2);
        } else {
            if (!bindDrawers) {
                bottomMargin = 0;
                borderWidth = ViewUtils.dpToPx(1);
            } else {
                borderWidth = 0;
                bottomMargin = ViewUtils.dpToPx(45);
            }
        }


        position = pos;

        //If the photo is already set then skip all the parsing and loading
        if (p == photo && lastOrientation == InflikrApp.getOrientation()) {
            return;
        }


        lastOrientation = InflikrApp.getOrientation();
        photo = p;
        //a photo may miss user information, fix it
        if (photo.getOwner() == null || photo.getOwner().getUsername() == null) {
            // A photo without an owner or username takes the current app user, when there is one.
            if (InflikrApp.getUser() != null) {
                photo.setOwner(InflikrApp.getUser());
            }
        }

        //cached strings

        title = p.getTitle();
        dateText = null;
        // The date taken is preferred over the date posted; with neither, dateText stays null.
        if (p.getDateTaken() != null) {
            dateText =  "Taken " + ViewUtils.timeAgo(p.getDateTaken(), false);
            infoPaint.getTextBounds(dateText, 0, dateText.length(), dateBounds);
        } else if (p.getDatePosted() != null) {
            dateText = "Posted " + ViewUtils.timeAgo(p.getDatePosted(), false);
            infoPaint.getTextBounds(dateText, 0, dateText.length(), dateBounds);
        }

        favoritesText = null;
        // Zero counts leave the text null instead of showing "0".
        if (p.getFavorites() > 0) {
            favoritesText = "" + p.getFavorites();
            infoPaint.getTextBounds(favoritesText, 0, favoritesText.length(), favoritesBounds);
        }

        commentsText = null;
        if (p.getComments() > 0) {
            commentsText = "" + p.getComments();
            infoPaint.getTextBounds(commentsText, 0, commentsText.length(), commentsBounds);
        }

        ownerLabel = photo.getOwner() != null ? "By " + photo.getOwner().getName() : null;

        // With a known medium size the rectangle is computed before any pixels arrive; otherwise
        // aspectRatio is set to -1 so setImageBitmap fills it in later.
        if (p.getMediumSize() != null) {
            aspectRatio = (float) p.getMediumSize().getWidth() / p.getMediumSize().getHeight();

            computeImageRect();
        } else {
            aspectRatio = -1;
        }
        avatarBitmap = null;

        // Starts the normal-resolution load (the last argument is false); setHiRes passes true for
        // the sharper pass.
        PhotoLoadTask.obtain(activity, getPhoto(), this, false).execute();

        // Avatars load only in List mode with drawers, and never for a missing, device or Dropbox owner.
        // A cache hit is shown immediately; a miss is queued under the key "user" + owner id.
        if (bindDrawers && activity.getStreamAdapter().getLayoutMode() == LayoutMode.List && photo.getOwner() != null && photo.getOwner() != DeviceManager.deviceUser && photo.getOwner() != PhotoListTask.dropboxUser) {
            String url = "http://www.flickr.com/buddyicons/" + photo.getOwner().getId() + ".jpg";

            InflikrBuddyIconView.initResources(activity);

            String userKey = "user" + photo.getOwner().getId();
            LoadResult cache = InflikrBuddyIconView.buddyCache.get(userKey, false, false);

            if (cache == null || cache.getBitmap() == null) {
                // The request carries this view, the buddy cache and the key, so the result can be
                // stored under the same key the lookup used.
                ImageDownloader.enqueue(ImageRequest.obtain(InflikrSingleImageView.this, InflikrBuddyIconView.buddyCache, ImageRequest2.forUrl(url, userKey), photo));
            } else {
                avatarBitmap = cache.getBitmap();
                AppLogger.logWarning("InflikrPhotoImageView", "Avatar was in cache " + photo.getOwner());
                invalidate();
            }
        }


    }


    public Photo getPhoto() {
        return photo;
    }

    /**
     * The cast holds because setTag only accepts CachedBitmapTag or null.
     */
    public CachedBitmapTag getPhotoInfo() {
        return (CachedBitmapTag) getTag();
    }

    public int getPosition() {
        return position;
    }


    /**
     * Converts the local userRect to window coordinates minus the status bar height, e.g. view at
     * y 500, rect top 10, bar 60 gives top 450. It also sets userHighlighted and repaints.
     */
    @Override
    public RectF getUserRect() {
        int[] coordinates = new int[2];
        getLocationInWindow(coordinates);
        RectF offsetRect = new RectF();
        offsetRect.top = coordinates[1] + userRect.top - InflikrApp.getStatusBarHeight();
        offsetRect.left = coordinates[0] + userRect.left;
        offsetRect.bottom = offsetRect.top + userRect.height();
        offsetRect.right = offsetRect.left + userRect.width();
        userHighlighted = true;
        invalidate();
        return offsetRect;
    }

    @Override
    public RectF getPhotoRect() {
        // This also sets photoHighlighted, which hides the bitmap in onDraw until
        // restoreAfterHighlight() is called.
        int[] coordinates = new int[2];
        getLocationInWindow(coordinates);
        RectF offsetRect = new RectF();
        offsetRect.top = coordinates[1] + photoRect.top - InflikrApp.getStatusBarHeight();
        offsetRect.left = coordinates[0] + photoRect.left;
        offsetRect.bottom = offsetRect.top + photoRect.height();
        offsetRect.right = offsetRect.left + photoRect.width();
        photoHighlighted = true;
        invalidate();
        return offsetRect;
    }

    /**
     * Clears both highlight flags so onDraw draws the bitmap and badge again.
     */
    @Override
    public void restoreAfterHighlight() {
        photoHighlighted = userHighlighted = false;
        invalidate();
    }

    protected Runnable avatarRefresher = new SingleImageInvalidateRunnable(this);

    /**
     * Stores the avatar and posts avatarRefresher to the view's queue instead of running it in
     * place, so the call may come from a worker thread.
     */
    public void setBitmapAvatar(Bitmap bitmap) {
        this.avatarBitmap = bitmap;

        post(avatarRefresher);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: Justified reports the full photoWidth, other modes one
        // third of it, e.g. 1080 gives 360 wide.
        if (activity.getStreamAdapter().getLayoutMode() == LayoutMode.Justified) {
            setMeasuredDimension(((int) photoWidth), (int)computedHeight);
        } else {
            setMeasuredDimension(((int)photoWidth /3), (int)computedHeight);
        }

    }

    /**
     * Returns 0 when no photo is bound or the width lookup throws.
     */
    public float getComputedWidth() {
        float returnedWidth = 0;
        try {
            returnedWidth = photo.getWidth(InflikrApp.getOrientation(), InflikrApp.getScreenSize().x);
        } catch (Exception e) {
            //ignored
        }

        return returnedWidth;
    }

    public void setScrollOffset(int currentScrollX, float offsetX) {
        scrollOffset = (currentScrollX - offsetX);
    }











    /**
     * Lazily creates process-wide statics on the first construction. Both pools use core and max
     * sizes equal to the CPU count, a 10 second keep-alive and a queue of 300 before the rejection
     * handler runs. On releases before Honeycomb neither pool is created.
     */
    @SuppressLint("NewApi")
    private static void initResources(Context context) {
        if (smallExecutor == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                hiResExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 10, TimeUnit.SECONDS, new LinkedBlockingQueue(300), new NamedThreadFactory("dlmedium"), new RejectedTaskHandler("InflikrPhotoImageView.hiRes"));
                smallExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 10, TimeUnit.SECONDS, new LinkedBlockingQueue(300), new NamedThreadFactory("dlsmall"), new RejectedTaskHandler("InflikrPhotoImageView.small"));
            }
        }
        if (bitmapCache == null) {
            // Shared photo cache created once for every cell.
            bitmapCache = new BitmapCache(25, true, "photo");
        }

        if (errorBitmap == null) {
            // The two markers are separate objects so onDraw can tell error from empty by
            // reference alone.
            errorBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        }

        if (emptyBitmap == null) {
            emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        }

    }


    /**
     * Always returns null; the bitmap is available through getBitmap().
     */
    public BitmapDrawable getDrawable() {
        return null;
    }


    public void setScaleType(ImageView.ScaleType scaleType) {
        //ignored, not used
    }

    final void setImageDrawable(Drawable drawable) {
    }


    /**
     * Accepts only CachedBitmapTag or null and throws IllegalArgumentException for anything else,
     * which keeps the casts in getPhotoInfo and setHiRes valid.
     */
    @Override
    public void setTag(Object data) {
        if (data != null && !(data instanceof CachedBitmapTag)) {
            throw new IllegalArgumentException("tag need to be an instance of PhotoInfo");
        }
        super.setTag(data);
    }

    /**
     * Reloads the photo in a higher resolution when the size stored in the tag calls for it.
     * @param firstPassOnly whether the tag size is reset before reloading
     */
    public void setHiRes(final boolean firstPassOnly) {
        if (activity != null) {
            BasePhotoAdapter adapter = activity.getStreamAdapter();
            if (adapter != null) {

                final Photo photo = this.photo;

                // Nothing reloads while the lightbox is showing or no photo is bound.
                if (photo != null && !InflikrLightboxView.getInstance().isShowing()) {
                    if (getTag() == null) {
                        // A missing tag defaults to Small in List mode and Thumbnail otherwise.
                        setTag(new CachedBitmapTag(null, adapter.getLayoutMode() == LayoutMode.List ? ImageSize.Small : ImageSize.Thumbnail));
                    }

                    if (getTag() != null) {
                        CachedBitmapTag tag = (CachedBitmapTag)getTag();

                        boolean singlePhotoPerLine = photo.getLeft(InflikrApp.getOrientation()) == null && photo.getRight(InflikrApp.getOrientation()) == null;

                        // Reloads when the tag is Thumbnail in Justified mode, Small in List mode,
                        // or Small for a photo alone on its row. E.g. Justified with a Thumbnail
                        // tag starts the sharper load.
                        if (!(!singlePhotoPerLine && adapter.getLayoutMode() == LayoutMode.List && tag.size == ImageSize.Medium)
                                && !(!singlePhotoPerLine && adapter.getLayoutMode() == LayoutMode.Justified && tag.size == ImageSize.Small)
                                && ((tag.size == ImageSize.Thumbnail && adapter.getLayoutMode() == LayoutMode.Justified)
                                || (tag.size == ImageSize.Small && adapter.getLayoutMode() == LayoutMode.List)
                                || (tag.size == ImageSize.Small && singlePhotoPerLine))) {

                            if (firstPassOnly) {
                                // Resets the tag to Small for List mode or a single photo per row,
                                // and to Thumbnail otherwise.
                                tag.size = adapter.getLayoutMode() == LayoutMode.List || singlePhotoPerLine ? ImageSize.Small : ImageSize.Thumbnail;
                            }

                            PhotoLoadTask.obtain(activity, getPhoto(), this, true).execute();
                        }
                    }


                }
            }

        }
    }

    public static BitmapCache getCache() {
        return bitmapCache;
    }


    public Bitmap getBitmap() {
        return bitmap;
    }


    /**
     * Hit-tests the event's raw coordinates, shifted by the view's window position, against
     * userRect (not photoRect).
     */
    public boolean isTouchInPhoto(MotionEvent event) {


        boolean inPhoto = false;
        if (userRect != null) {
            int[] coordinates = new int[2];
            getLocationInWindow(coordinates);
            inPhoto = userRect.contains(event.getRawX() - coordinates[0], event.getRawY() - coordinates[1]);
        }

        return inPhoto;
    }


    public Bitmap getUserBitmap() {
        return avatarBitmap;
    }


    /**
     * Records each event before normal dispatch so onClick, which receives no coordinates, can
     * inspect the last touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastTouchEvent = event;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        // A tap inside userRect opens the owner's stream; any other tap opens the lightbox, unless
        // it is busy, and records the open.
        if (lastTouchEvent != null && isTouchInPhoto(lastTouchEvent)) {
            PhotoListTask.startUserStream(activity, getPhoto().getOwner());

        } else if (!InflikrLightboxView.getInstance().isBusy()) {


            InflikrAnalytics.getInstance().trackPhotoAction(getPhoto(), TrackerEvent.LightboxOpen);


            InflikrLightboxView.getInstance().show2(this);


        }
    }




    public RectF getBitmapRect() {
        RectF bitmapRect = null;
        if (bitmap != null && photoRect != null) {
            try {
                int[] coordinates = new int[2];
                getLocationInWindow(coordinates);
                bitmapRect = new RectF();
                // Horizontal position adds the stream view's x translation to the window location.
                bitmapRect.left = coordinates[0] + activity.getStreamView().getX();
                bitmapRect.top = coordinates[1];
                // Fits the aspect ratio to the limiting side: a 300x200 rect with aspect 1.5 gives
                // 300 wide and 200 tall.
                if (photoRect.height() < photoRect.width()) {
                    bitmapRect.right = bitmapRect.left + photoRect.height() * aspectRatio;
                    bitmapRect.bottom = bitmapRect.top + photoRect.height();
                } else {
                    bitmapRect.right = bitmapRect.left + photoRect.width();
                    bitmapRect.bottom = bitmapRect.top + photoRect.width() / aspectRatio;
                }
            } catch (Exception e) {
                // Any failure, such as a missing stream view, is logged and yields null.
                InflikrApp.logException(e);
                bitmapRect = null;
            }
        }
        return bitmapRect;
    }

    public BoringLayout getTitle() {
        Photo p = getPhoto();
        BoringLayout title = null;
        if (p != null && p.getTitle() != null) {
            // Text truncated with an ellipsis at photoWidth minus the date width, 20dp and 45dp,
            // e.g. 1080 - 200 - 60 - 135 = 685 at density 3.
            float textWidth = photoWidth - dateBounds.width() - ViewUtils.dpToPx(20) - ViewUtils.dpToPx(45);
            try {
                // Returns null when there is no title or the layout cannot be built.
                title = BoringLayout.make(p.getTitle(), titlePaint, (int)photoWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, new BoringLayout.Metrics(), true, TextUtils.TruncateAt.END, (int)textWidth);
            } catch (Exception e) {
                InflikrApp.logException(e);
            }
        }
        return title;
    }

    public BoringLayout getUsername() {
        Photo p = getPhoto();
        BoringLayout info = null;

        if (p != null && photo.getOwner() != null) {
            float textWidth = photoWidth - dateBounds.width() - ViewUtils.dpToPx(20) - ViewUtils.dpToPx(45);
            // A missing username becomes an empty string rather than skipping the layout.
            String ownerString = (photo.getOwner().getUsername() != null ? photo.getOwner().getUsername() : "");

            try {
                info = BoringLayout.make(ownerString, infoPaint, (int)photoWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, new BoringLayout.Metrics(), true, TextUtils.TruncateAt.END, (int)textWidth);
            } catch (Exception e) {
                InflikrApp.logException(e);
            }
        }

        return info;
    }


    /**
     * Setter found through reflection by the "bitmapAlpha" ObjectAnimator in startFadeAnimation;
     * the paint alpha and the placeholder check in onDraw both follow it.
     */
    public void setBitmapAlpha(int alpha) {
        bitmapAlpha = alpha;
        bitmapPaint.setAlpha(bitmapAlpha);
        invalidate();
    }

    private final Rect commentIconBounds  = new Rect();

    /**
     * Runs only when remote config enables it; a running fade is cancelled and restarted from 0,
     * and the AnimatorSet is built once and reused.
     */
    public void startFadeAnimation() {
        if (RemoteConfig.isStreamAlphaAnimated()) {
            if (alphaAnimator != null && alphaAnimator.isRunning()) {
                alphaAnimator.cancel();
            }
            if (alphaAnimator == null) {
                alphaAnimator = new AnimatorSet();
                // Animates bitmapAlpha from 0 to 255 over 200 ms through setBitmapAlpha.
                ObjectAnimator imageAlpha = ObjectAnimator.ofInt(this, "bitmapAlpha", 0, 255);
                alphaAnimator.setDuration(200);
                alphaAnimator.playTogether(imageAlpha);
            }
            alphaAnimator.start();
        }
    }

}
