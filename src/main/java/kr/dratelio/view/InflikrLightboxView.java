/*
 * Shows one photo of a stream full screen, with its previous and next photos laid out off screen
 * on either side, and handles swiping between them, pinch, double-tap and drag zooming, panning,
 * dragging down to dismiss, sliding a details panel up, slideshows and loading of larger image
 * sizes. The three slots (prevPhoto/currentPhoto/nextPhoto with matching bitmaps and rects) are
 * shared state: setContentX lays the three rects out at scale 1, the zoom methods then reshape
 * only centerRect, and onDraw paints whatever the rects hold. centerBitmapRect keeps the unzoomed
 * fit of the center photo so zoom and reset animations have a base. Gesture detectors call back
 * into this view, and springs and ObjectAnimators drive the positions through the public setters.
 * The most recently constructed or attached view is kept in a static instance.
 */
package kr.dratelio.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.cast.media.provider.CastActionProvider;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.comments.Comment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.InflikrApplication;
import kr.dratelio.R;
import kr.dratelio.adapter.BasePhotoAdapter;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.analytics.InflikrAnalytics;
import kr.dratelio.analytics.TrackerEvent;
import kr.dratelio.dragdrop.DragAndDropListener;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageQuality;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;
import kr.dratelio.load.CheckConnectionTask;
import kr.dratelio.load.FavoriteTask;
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.storage.DeviceManager;
import kr.dratelio.airplay.Airplay;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.ViewUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Implements the plain, double-tap and scale gesture listener interfaces so the detectors call
 * straight back into this view, and HighlightTarget so callers can ask for the window position of
 * the shown photo.
 */
public class InflikrLightboxView extends FrameLayout implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, HighlightTarget {

	/**
	 * Reports busy only while the busyAnimators set exists and is running; showOnAirPlay checks
	 * this before it does anything.
	 */
	public boolean isBusy() {
		return busyAnimators != null && busyAnimators.isRunning();
	}

	GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	/** memory cache for bitmaps */
	private BitmapCache                      bitmapCache            = new BitmapCache(10, true, "lightbox-bitmaps");
	/**
	 * Started from onLongPress to drag the current photo out of the lightbox.
	 */
	private DragAndDropListener              dragListener           = new DragAndDropListener();
	private RectF                            leftRect               = new RectF();
	private RectF                            rightRect              = new RectF();
	private RectF                            bottomRect             = new RectF();
	private InputMethodManager               inputMethodManager;
	/**
	 * containsTouch tests touch points against this rect.
	 */
	private RectF                            touchRect              = new RectF();
	/**
	 * Set by init and again by onAttachedToWindow, so getInstance returns the view that last did
	 * either.
	 */
	private static InflikrLightboxView       instance;
	/**
	 * favoritesBounds, viewsBounds and commentsBounds hold the measured text bounds of the counts,
	 * filled by updateCounts with countPaint.
	 */
	private Rect                             favoritesBounds        = new Rect();
	private Rect                             viewsBounds            = new Rect();
	private Rect                             commentsBounds         = new Rect();
	/**
	 * The single zoom or reset animation; a new one cancels the old through cancelAnimations, and
	 * the scale and double-tap handlers refuse to start work while it is running.
	 */
	AnimatorSet                              animatorSet;
	/**
	 * Offset from the zoom focus to the top-left corner of centerRect, recorded when a zoom
	 * begins; applyZoom multiplies it by the current zoom factor to place the enlarged rect.
	 */
	private float                            scaleOffsetY;
	private float                            scaleOffsetX;
	/**
	 * handleBack calls onClosed only when the view is both active and closeable.
	 */
	private boolean                          closeable;
	private MediaRouteSelector               routeSelector;
	private MediaRouter                      mediaRouter;
	private MediaRouter.Callback             routerCallback;
	InvalidateRunnable                       redrawRunnable = new InvalidateRunnable(this);
	/** used as placeholder for an invisible, empty bitmap */
	Bitmap                                   placeholderBitmap;
	/**
	 * Previous touch event slot; not read by the methods here.
	 */
	private MotionEvent                      lastEvent              = null;
	private PopupMenu                        moreMenu;
	/**
	 * Cleared by show2; while false, handleBack hides the lightbox instead of calling onClosed.
	 */
	private boolean                          active                 = false;
	private int                              pendingIndex           = -1;
	/**
	 * originalRequested records that the original size was asked for this photo; originalLoading
	 * blocks a second original request until a swipe clears both flags.
	 */
	protected boolean                        originalRequested      = false;
	boolean                                  originalLoading;
	/**
	 * The three photo slots form a window over the stream's linked list: shiftToNext and
	 * shiftToPrev rotate them and refill the far end from getNext or getPrev.
	 */
	Photo                                    prevPhoto;
	Photo                                    currentPhoto;
	Photo                                    nextPhoto;
	/**
	 * Bitmap slots parallel to the photo slots; a slot holding placeholderBitmap is drawn as a
	 * grey box with an icon instead of an image.
	 */
	Bitmap                                   prevBitmap;
	Bitmap                                   centerBitmap;
	private Bitmap                           userBitmap;
	Bitmap                                   nextBitmap;
	/**
	 * The two detail panels are swapped on every completed swipe, so detailView is always the
	 * panel of the current photo and alternateDetailView sits beside it for the neighbour.
	 */
	InflikrPhotoDetailView                   alternateDetailView;
	InflikrPhotoDetailView                   detailView;
	/**
	 * Screen rect the current photo is drawn into; zooming, panning and swiping change it, and
	 * setVisibility clears it to null on hide.
	 */
	RectF                                    centerRect;
	/**
	 * Unzoomed fit of the center photo, copied whenever the center is laid out or shifted; zoom
	 * sizes and reset targets are derived from it.
	 */
	private RectF                            centerBitmapRect;
	private RectF                            prevRect;
	private RectF                            nextRect;
	private View                             shadowView;
	/**
	 * Used only by the double-tap-and-drag zoom in onDoubleTapEvent, where zoomScale accumulates
	 * the factor passed to scale and finishZoom.
	 */
	private float                            zoomStartOffset;
	private float                            zoomScale;
	/**
	 * Size requested for normal loads; increaseQuality and decreaseQuality step it through the
	 * ImageSize order between Small2 and Medium3, and loadPhoto may replace it with the preferred
	 * size.
	 */
	private ImageSize                        quality                = ImageSize.Medium3;
	private RectF                            overlayRect;
	private Paint                            overlayPaint;
	private Path                             overlayPath;
	private Paint                            detailsOverlayPaint;
	private Paint                            prevOverlayPaint, nextOverlayPaint;
	private Paint                            countPaint;
	private TextPaint                        descriptionPaint;
	private TextPaint                        headerPaint;
	private TextPaint                        placeholderTextPaint;
	private Paint                            placeholderPaint;
	private String                           placeholderText;
	private final Rect                       placeholderTextBounds  = new Rect();
	/**
	 * Kept so a new original request can cancel the previous one before replacing it.
	 */
	ImageRequest2                            originalRequest;
	/**
	 * countDown releases this latch when one is set.
	 */
	private CountDownLatch                   readyLatch;
	boolean                                  loaded;
	private boolean                          longPressHandled;
	boolean                                  slideshowTapPending;
	/**
	 * Set by setContentX and swipeToNeighbor; onDraw skips the tile path while it is true.
	 */
	boolean                                  swiping;
	float                                    dragX                  = 0f;
	float                                    dragY                  = 0f;
	private boolean                          userRectShown;
	private boolean                          extracted;
	boolean                                  zooming                = false;
	long                                     timestamp;
	/**
	 * Height of the top and bottom edge strips; init replaces the starting value with 30dp.
	 */
	private float                            edgeHeight             = 60;
	private float                            dragOffsetX;
	private float                            dragOffsetY;
	/**
	 * Counts move events of a double-tap drag; zooming only starts after more than five.
	 */
	private int                              moveCount;
	int                                      attempts;
	/**
	 * retries and comments are not read by the methods here; comments is static and so shared by
	 * all instances.
	 */
	int                                      frameCounter;
	private int                              retries                = 0;
	private static List<Comment>             comments               = new ArrayList<Comment>();
	private boolean                          favoriting;
	private float                            downX;
	private float                            downY;
	boolean                                  isScaling;
	/**
	 * loadingText and shadowOffset are static; shadowOffset is in dp and spaces the shadow view
	 * above this view while it is dragged down.
	 */
	private static String                    loadingText            = "loading original...";
	private static float                     shadowOffset           = 40;
	Runnable                                 slideshowRunnable;
	/**
	 * Number of zoom tiles; drawTiles and createTiles both take its square root as the tiles per
	 * row, so 64 gives an 8 by 8 grid and a non-square value would leave tiles unplaced.
	 */
	private int                              tileCount              = 64;
	private RectF                            videoRect;
	private boolean                          detailsHidden;
	private RectF                            topRect;
	/**
	 * tileBitmaps and tileRects share one row-major index; a null tileBitmaps means onDraw draws
	 * the whole bitmap instead.
	 */
	private Bitmap[]                         tileBitmaps;
	private RectF[]                          tileRects;
	/**
	 * Only the parity counts: odd shows the details panel and even hides it. A single tap adds
	 * one, show2 and moveDetails set it to 1, and hide sets it to 0.
	 */
	int                                      detailsPhase;
	/**
	 * Alpha of the previous and next overlay paints, out of 255.
	 */
	private int                              overlayAlpha           = 90;
	InflikrVideoView                         videoView;
	private final RectF                      extractedRect          = new RectF();
	/**
	 * Committed zoom factor of the center photo, 1 when unzoomed; setContentX and setContentY only
	 * lay out or move content while it is exactly 1.
	 */
	float                                    contentScale           = 1f;
	private boolean                          doubleTapped;
	boolean                                  slideshowRunning       = false;
	/**
	 * slideshowStep, slideshowIndex and slideshowStartX are package-visible state for the
	 * slideshow helpers.
	 */
	int                                      slideshowStep, slideshowIndex;
	float                                    slideshowStartX;
	/** load times of the last adaptive-quality window, see PhotoLoadCallback */
	long                                     durationSum;
	int                                      durationCount;
	/**
	 * transitionSpring is package-visible; contentYSpring and contentXSpring are settled by
	 * settleContentY and settleContentX, and detailsSpring is recreated by every scrollDetails
	 * call.
	 */
	Spring                                   transitionSpring;
	private float                            lastY;
	private Spring                           contentYSpring;
	private float                            contentX;
	private Spring                           contentXSpring;
	private float                            contentY;
	private Spring                           detailsSpring;
	/**
	 * Only checked by isBusy.
	 */
	private AnimatorSet                      busyAnimators;
	private GestureDetector                  gestureDetector;
	/**
	 * Focus of the current zoom; applyZoom does nothing while it is null, and finishZoom clears it
	 * once a zoom is kept.
	 */
	RectF                                    scaleFocusRect;
	/**
	 * Fixed focus handed to scaleFocusRect by animateToCenter and zoomAtTouch, so applyZoom has a
	 * non-null focus while those animations run.
	 */
	private RectF                            zoomRect               = new RectF();

	/**
	 * Clearing detailsHidden lets onDraw use the zoom tiles again.
	 */
	public void onDetailsShown() {
		detailsHidden = false;
		invalidate();
	}

	/**
	 * Setting detailsHidden makes onDraw draw the whole bitmap instead of tiles until
	 * onDetailsShown runs.
	 */
	public void hideDetails() {
		detailView.setVisibility(View.INVISIBLE);
		detailsHidden = true;
		invalidate();
	}

	/**
	 * Turns extractedRect from view coordinates into window coordinates, minus the status bar
	 * height, and flags userRectShown as a side effect. Example: a view at window (0, 75) with a
	 * status bar of 75 maps a rect top of 300 to 300.
	 */
	@Override
	public RectF getUserRect() {
		int[] location = new int[2];
		this.getLocationInWindow(location);
		RectF result = new RectF();
		result.top  = location[1] + extractedRect.top  - InflikrApp.getStatusBarHeight();
		result.left = location[0] + extractedRect.left;

		result.bottom = result.top  + extractedRect.height();
		result.right = result.left + extractedRect.width();
		userRectShown = true;
		invalidate();

		return result;
	}

	/**
	 * Converts centerRect to window coordinates the same way as getUserRect, and sets extracted,
	 * so onDraw stops drawing the plain center bitmap while the photo is highlighted elsewhere.
	 * Needs centerRect to be non-null.
	 */
	@Override
	public RectF getPhotoRect() {
		int[] location = new int[2];
		this.getLocationInWindow(location);
		RectF result = new RectF();
		result.top  = location[1] + centerRect.top  - InflikrApp.getStatusBarHeight();
		result.left = location[0] + centerRect.left;

		result.bottom = result.top  + centerRect.height();
		result.right = result.left + centerRect.width();
		extracted = true; // record the state of the dest rect as shown = "extracted"
		invalidate();

		return result;
	}

	@Override
	public void restoreAfterHighlight() {
		// extracted stays set while a video view is visible, so the bitmap is not painted under
		// the playing video.
		if (videoView == null || videoView.getVisibility() != View.VISIBLE)
			extracted = false;

		detailView.setVisibility(View.VISIBLE);

		userRectShown = false;
		invalidate();
	}

	/**
	 * Swaps which layer paints black: when extracted this view turns transparent and the window
	 * background becomes black; otherwise this view paints black and the window background is
	 * removed.
	 */
	public void setExtracted(boolean extracted) {
		this.extracted = extracted;

		if (!extracted) {
			this.setBackgroundColor(Color.BLACK);
			((InflikrActivity)getContext()).getWindow().setBackgroundDrawable(null);
		} else {
			this.setBackgroundColor(Color.TRANSPARENT);
			((InflikrActivity)getContext()).getWindow().setBackgroundDrawableResource(R.color.black);
		}

		invalidate();
	}

	public RectF getCenterBitmapRect() {
		return centerBitmapRect;
	}

	/**
	 * Clearing extracted lets onDraw draw the center bitmap again where the video was.
	 */
	public void hideVideo() {
		if (videoView != null) {
			extracted = false;
			invalidate();

			videoView.hide();
		}
	}

	public float getCurrentScale() {
		return contentScale;
	}

	public InflikrPhotoDetailView getAlternate() {
		return alternateDetailView;
	}

	public void showMoreMenu() {
		moreMenu.show();
	}

	public boolean containsTouch(MotionEvent e) {
		// Returns false while touchRect is null.
		return touchRect != null ? touchRect.contains(e.getX(), e.getY()) : false;
	}

	/**
	 * The analytics event is recorded before the sign-in check, so it is counted even when the
	 * user does not sign in; failures of the toggle are logged and not rethrown.
	 */
	public void favorite() {
		InflikrAnalytics.getInstance().trackPhotoAction(currentPhoto, TrackerEvent.Favorite);
		favoriting = false;

		if (InflikrApp.requireSignIn(R.string.signinFavorite)) {
			try {
				FavoriteTask.toggleFavorite((InflikrActivity)getContext(), getPhoto());
			} catch (Exception e) {
				AppLogger.logThrowable("InflikrLighboxView", e);
			}
		}
	}

	/**
	 * Hook for consuming a tap before the details are toggled.
	 *
	 * @param e the MotionEvent
	 * @return true if tap was consumed
	 */
	private boolean isTapConsumed(MotionEvent e) {
		return false;
	}

	/**
	 * Anti-aliased white paint with the app's density; the size is in pixels, so callers pass
	 * dpToPx values.
	 */
	private TextPaint createTextPaint(Typeface typeface, float size) {
		TextPaint result = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		result.density = InflikrApp.getDensity();
		result.setColor(Color.WHITE);
		result.setStrokeWidth(3);
		result.setTextSize(size);
		result.setTypeface(typeface);
		return result;
	}

	/**
	 * Runs from init, so the overlay path is built from the view size at construction time.
	 */
	private void initPaints() {

		placeholderPaint = new Paint();
		placeholderPaint.setColor(Color.argb(200, 30, 30, 30));
		overlayPaint = new Paint();
		overlayPaint.setDither(true);
		overlayPaint.setAntiAlias(true);
		overlayPaint.setStyle(Paint.Style.FILL);
		// Black at alpha 204 of 255.
		overlayPaint.setARGB(204, 0, 0, 0);
		overlayPath = new Path();
		overlayPath.moveTo(0, 0);
		overlayPath.lineTo(0, this.getHeight());
		overlayPath.lineTo(this.getWidth(), this.getHeight());
		overlayPath.lineTo(this.getWidth(), 0);
		overlayPath.close();

		descriptionPaint     = createTextPaint(InflikrApp.getTextTypeface(),   ViewUtils.dpToPx(20));
		countPaint           = createTextPaint(InflikrApp.getTextTypeface(),   ViewUtils.dpToPx(15));
		headerPaint          = createTextPaint(InflikrApp.getHeaderTypeface(), ViewUtils.dpToPx(25));
		placeholderTextPaint = createTextPaint(InflikrApp.getIconTypeface(),   ViewUtils.dpToPx(50));

		// The placeholder icon is drawn in black on the grey placeholderPaint box.
		placeholderTextPaint.setColor(Color.BLACK);
		placeholderText = getContext().getString(R.string.icon_picture);
		// The icon's bounds are measured once here; onDraw subtracts their center from a rect's
		// center to center the glyph, e.g. a rect centered at x 540 with bounds centerX 40 draws
		// at x 500.
		placeholderTextPaint.getTextBounds(placeholderText, 0, placeholderText.length(), placeholderTextBounds);

		prevOverlayPaint = new Paint();
		prevOverlayPaint.setColor(Color.BLACK);
		prevOverlayPaint.setAlpha(overlayAlpha);

		nextOverlayPaint = new Paint();
		nextOverlayPaint.setColor(Color.BLACK);
		nextOverlayPaint.setAlpha(overlayAlpha);

		detailsOverlayPaint = new Paint();
		detailsOverlayPaint.setColor(Color.BLACK);
		// Starts fully transparent; onDraw only paints the dimming overlay once setDetailsAlpha
		// raises it above 10.
		detailsOverlayPaint.setAlpha(0);
	}

	/** recalculates the positions and bounds of the edge and overlay rects */
	public void layoutRects() {
		// The bottom strip starts edgeHeight plus 5 px above the bottom and its top positions the
		// video controller. Example: a height of 1920 with edgeHeight 90 puts its top at 1825.
		topRect    = new RectF(0, 0, getMeasuredWidth(), edgeHeight);
		videoRect  = new RectF(0, getMeasuredHeight() - edgeHeight - 5, getMeasuredWidth(), getMeasuredHeight());

		overlayRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * Shows the lightbox for the photo of the given view.
	 *
	 * @param photoView the view holding the photo to show
	 */
	@SuppressLint("InlinedApi")
	public void show2(InflikrSingleImageView photoView) {
		// A video still shown for a previous photo is hidden first.
		if (this.videoView != null)
			videoView.hide();

		if (mediaController != null && detailView != null)
			mediaController.setAnchorView(detailView);

		// Marks the lightbox as not active, so handleBack hides it instead of calling onClosed.
		active = false;

		new CheckConnectionTask(this.getContext()).execute();
		InflikrActivity context = (InflikrActivity)this.getContext();

		context.hideExtendedSearch();

		// Zoom and original-loading state are reset for the new photo. Neighbour bitmaps are taken
		// from stream cells only when those cells already hold them; otherwise the slots hold the
		// placeholder.
		if (context != null && photoView != null && photoView.getPhoto() != null && context.getStreamAdapter() != null) {
			// Zoom, user bitmap, original-loading state and tiles are reset so nothing from the
			// previous photo carries over.
			userBitmap = null;
			contentScale = 1f;

			originalRequested = false;

			originalLoading = false;
			tileBitmaps = null;

			InflikrApp.sendView(context.buildScreenName() + "/overlay");

			// Phase 1 is odd, so the details panel starts visible.
			detailsPhase = 1;

			this.hideKeyboard(photoView, context);

			// The bitmap already shown by the tapped stream cell is reused, so the lightbox opens
			// without waiting for a download.
			if (photoView.getBitmap() != null)
				centerBitmap = photoView.getBitmap();
			else
				centerBitmap = placeholderBitmap;

			nextPhoto = photoView.getPhoto().getNext();
			currentPhoto = photoView.getPhoto();
			prevPhoto = photoView.getPhoto().getPrev();

			detailView.setPhoto(currentPhoto);
			nextBitmap = placeholderBitmap;
			prevBitmap = placeholderBitmap;

			if (nextPhoto != null) {
				InflikrCellLayout cellLayout = context.getStreamAdapter().findCellLayout(nextPhoto);
				if (cellLayout != null && cellLayout.getBitmapFor(nextPhoto) != null)
					nextBitmap = cellLayout.getBitmapFor(nextPhoto);
			}

			if (prevPhoto != null) {
				InflikrCellLayout cellLayout = context.getStreamAdapter().findCellLayout(prevPhoto);
				if (cellLayout != null && cellLayout.getBitmapFor(prevPhoto) != null)
					prevBitmap = cellLayout.getBitmapFor(prevPhoto);
			}

			// A photo without an owner is given the current user as owner before the details panel
			// reads it.
			if (currentPhoto.getOwner() == null) {
				currentPhoto.setOwner(InflikrApp.getUser());
			}

			this.updateCounts();
			this.setFullscreen(context);
			this.onImageShown();
			// setContentX(0) lays out all three rects at rest, which also fills centerBitmapRect;
			// setContentScale(1) then runs applyZoom, which does nothing unless a zoom focus is
			// set.
			this.setContentX(0);
			this.setContentScale(1);
			this.setVisibility(View.VISIBLE);
			context.getBlurEffectView().setVisibility(View.VISIBLE);
			context.getBlurEffectView().setY(0);
			// ShowListener receives the end of the entrance animation.
			TransitionHelper.animateIn(context, new ShowListener(this), 0);

			shadowView.setVisibility(GONE);
			this.setBackgroundColor(Color.BLACK);
			prepareVideo();
		} else {
			// Each failed precondition is reported as its own analytics event; nothing is shown.
			if (context == null)
				InflikrApp.sendEvent("inflikr", "error", "context was null", null);

			if (photoView == null)
				InflikrApp.sendEvent("inflikr", "error", "photoView was null", null);

			if (photoView != null && photoView.getPhoto() == null)
				InflikrApp.sendEvent("inflikr", "error", "photoView.getPhoto() was null", null);

			if (context != null && context.getStreamAdapter() == null)
				InflikrApp.sendEvent("inflikr", "error", "context.getStreamAdapter() was null", null);
		}
	}


	public void prepareVideo() {
		// The controller is hidden first, so a photo that is not a video ends up with no
		// controller; for a video it is shown at the top of videoRect, which layoutRects must have
		// created.
		Photo photo = currentPhoto;
		videoView.hideController();

		if (photo != null && "video".equals(currentPhoto.getMedia())) {
			AppLogger.logDebug("InflikrLighboxView", "Prepare for video...");
			try {
				videoView.load(photo, null);
				videoView.showController(videoRect.top);
			} catch (IOException e) {
				InflikrApp.logException(e);
			}
		}
	}

	public void cancelSlideshow() {
		// Unlike endSlideshow, this also removes a SlideshowTask still pending on the main
		// handler.
		this.endSlideshow();
		((InflikrActivity)this.getContext()).forwardSlideshow();
		synchronized (this) {
			if (slideshowRunnable != null) {
				ViewUtils.getMainHandler().removeCallbacks(slideshowRunnable);
			}
		}
	}

	final void scheduleSlideshow() {
		// Any pending task is removed before the new one is posted, so at most one SlideshowTask
		// waits at a time; the tap-to-stop confirmation is reset as well.
		synchronized (this) {
			slideshowTapPending = false;
			synchronized (this) {
				if (slideshowRunnable != null) {
					AppLogger.logDebug("InflikrLighboxView", "Remove last slideshow");
					ViewUtils.getMainHandler().removeCallbacks(slideshowRunnable);
				}
			}

			this.slideshowRunnable = new SlideshowTask(this);

			AppLogger.logDebug("InflikrLighboxView", "Schedule next slideshow");
			// The delay between slides comes from the app settings.
			ViewUtils.getMainHandler().postDelayed(slideshowRunnable, InflikrApp.getSlideshowDelay());
		}
	}

	final void endSlideshow() {
		// Only clears the running flag and updates the activity; a SlideshowTask already posted is
		// not removed here.
		slideshowRunning = false;
		((InflikrActivity)this.getContext()).forwardSlideshow();
	}

	public void startSlideshow(final InflikrSingleImageView photoView) {
		// Requires the pro check to pass; the synchronized test-and-set makes a second call while
		// a slideshow runs return without starting another.
		if (InflikrApp.requirePro((InflikrActivity)this.getContext(), this.getContext().getString(R.string.slideshowForPro))) {
			slideshowTapPending = false;

			synchronized (this) {
				if (slideshowRunning)
					return;
				else
					slideshowRunning = true;
			}

			InflikrApp.sendView(((InflikrActivity)this.getContext()).buildScreenName() + "/slideshow");

			final Runnable runnable = new SlideshowStartTask(this, photoView);

			// When roaming, the slideshow only starts after the user confirms the warning dialog;
			// otherwise SlideshowStartTask runs at once on this thread.
			if (InflikrApp.isRoaming()) {
				new AlertDialog.Builder(this.getContext())
				      .setTitle(R.string.warning)
				      .setMessage(R.string.slideshowRoaming)
				      .setPositiveButton(R.string.slideshowRoamingUnderstand, new RunnableDialogClickListener(this, runnable))
				      .setNegativeButton(R.string.cancel, new DismissDialogClickListener(this))
				      .show();
			} else {
				runnable.run();
			}
		}
	}

	public void onImageShown() {
	}

	public void setFullscreen(InflikrActivity context) {
	}

	public void hideKeyboard(InflikrSingleImageView photoView, InflikrActivity context) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the tapped view's window token, since the soft keyboard may belong to the stream's
		// window.
		imm.hideSoftInputFromWindow(photoView.getWindowToken(), 0);
	}

	/**
	 * Hiding stops AirPlay and clears the current photo, its bitmap and its rect, which also makes
	 * isShowing return false. The detail panels are looked up on any call while detailView is
	 * still null, since init calls this during construction.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			Airplay.stop();
			this.currentPhoto = null;
			this.centerBitmap = placeholderBitmap;
			this.centerRect = null;

			if (shadowView != null) {
				shadowView.setVisibility(View.GONE);
			}
		}

		if (detailView == null) {
			detailView = (InflikrPhotoDetailView)((InflikrActivity)getContext()).findViewById(R.id.photoDetail);
			alternateDetailView = (InflikrPhotoDetailView)((InflikrActivity)getContext()).findViewById(R.id.photoDetailAlternate);

			if (detailView != null) {
				mediaController.setAnchorView(detailView);
				videoView.setController(mediaController);
			}
		}

		super.setVisibility(visibility);
	}

	/**
	 * Starts the exit only when both this view's context and the app's main activity exist.
	 */
	@SuppressLint("InlinedApi")
	public void hide() {
		InflikrActivity context = (InflikrActivity)this.getContext();

		if (context != null && InflikrApp.getMainActivity() != null) {
			// Float.MIN_VALUE is the collapse sentinel of scrollDetails: a panel that is not at
			// the header position springs back there.
			if (detailView != null && detailView.getY() != detailView.getStatusBarHeight())
				scrollDetails(0, Float.MIN_VALUE);

			if (videoView != null) {
				videoView.hide();
			}

			// The lightbox counts as showing until it has slid out: with the details phase closed,
			// an update still due then (the opening's ShowListener) keeps the panels hidden.
			detailsPhase = 0;

			if (detailView != null) {
				detailView.setVisibility(View.GONE);
			}

			if (alternateDetailView != null) {
				alternateDetailView.setVisibility(View.GONE);
			}

			// Velocity 0 runs the exit animation from rest.
			TransitionHelper.animateOut(context, 0);

			if (shadowView != null) {
				shadowView.setVisibility(GONE);
			}
		}
	}


	private void loadOriginal(final Photo photo) {
		// The originalLoading guard makes repeated calls for one photo issue a single request.
		if (!originalLoading) {
			originalRequested = true;
			originalLoading = true;

			if (originalRequest != null)
				originalRequest.cancel();

			originalRequest = ImageRequest2.forPhoto(photo, ImageSize.Original, ImageQuality.Exact);

			// An original request is only enqueued when the original size is known or the photo is
			// owned by the device or Dropbox user; otherwise nothing is downloaded.
			if (photo.getOriginalSize() != null || photo.getOwner() == DeviceManager.deviceUser || photo.getOwner() == PhotoListTask.dropboxUser) {
				// Decoding is capped at 5700 px per side, and sample size 2 is requested when
				// either original side exceeds 7000, e.g. for an 8000 by 6000 photo.
				originalRequest.setMaxWidth(5700);
				originalRequest.setMaxHeight(5700);
				if (photo.getOriginalWidth() > 7000 || photo.getOriginalHeight() > 7000)
					originalRequest.setSampleSize(2);

				ImageDownloader.enqueue(new PhotoBitmapLoadCallback(this, bitmapCache, originalRequest, photo, photo));
			}
		}
	}

	final void loadMedium(final Photo photo) {
		// Loads the normal size rather than a preview.
		loadPhoto(photo, false);
	}

	final void loadOriginalIfAllowed(final Photo photo) {
		// canLoadOriginal decides whether an original may be fetched at all; originalRequested is
		// set here as well as in loadOriginal.
		if (InflikrApp.canLoadOriginal((InflikrActivity)this.getContext())) {
			originalRequested = true;
			loadOriginal(photo);
		}
	}

	private void loadPhoto(final Photo photo, final boolean preview) {
		if (photo != null) {
			// When a preferred size is configured, it replaces the adaptive quality for this load.
			if (InflikrApp.getPreferredSize((InflikrActivity)getContext(), null) != null)
				quality = InflikrApp.getPreferredSize((InflikrActivity)getContext(), ImageSize.Medium3);

			// The size is copied into q and handed to the callback, so the callback gets the size
			// actually requested even if quality changes meanwhile; startTime lets the callback
			// measure how long the load took.
			ImageSize q = quality;
			ImageRequest2 request = ImageRequest2.forPhoto(photo, q, ImageQuality.Lower);

			long startTime = System.currentTimeMillis();
			ImageDownloader.enqueue(new PhotoLoadCallback(this, bitmapCache, request, photo, startTime, q, photo, preview));
		}
	}

	protected void increaseQuality() {
		// Moves one step up the ImageSize declaration order and never past Medium3, so the bound
		// relies on that enum order; the aggregated analytics event is only queued when the
		// application is InflikrApplication.
		if (quality.ordinal() < ImageSize.Medium3.ordinal()) {
			quality = ImageSize.values()[quality.ordinal() + 1];

			if (getContext().getApplicationContext() instanceof InflikrApplication) {
				InflikrApplication app = (InflikrApplication)getContext().getApplicationContext();
				app.queueAggregatedEvent("inflikr", "quality", "increase", 1L);
			}
		}
	}

	protected void decreaseQuality() {
		// Mirror of increaseQuality with Small2 as the floor.
		if (quality.ordinal() > ImageSize.Small2.ordinal()) {
			quality = ImageSize.values()[quality.ordinal() - 1];

			if (this.getContext().getApplicationContext() instanceof InflikrApplication) {
				InflikrApplication app = (InflikrApplication)getContext().getApplicationContext();
				app.queueAggregatedEvent("inflikr", "quality", "decrease", 1L);
			}
		}
	}

	/**
	 * Resolves the shadow, detail panels and video container by id from the activity layout, which
	 * must contain them, and hides both panels. setupCast runs last because it needs moreMenu,
	 * which is anchored to the details panel's more button.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		instance = this;

		shadowView = ((InflikrActivity)getContext()).findViewById(R.id.lightboxShadow);
		detailView = (InflikrPhotoDetailView)((InflikrActivity)getContext()).findViewById(R.id.photoDetail);
		alternateDetailView = (InflikrPhotoDetailView)((InflikrActivity)getContext()).findViewById(R.id.photoDetailAlternate);
		detailView.setVisibility(INVISIBLE);
		alternateDetailView.setVisibility(INVISIBLE);

		videoView = (InflikrVideoView)((InflikrActivity)getContext()).findViewById(R.id.videoContainer);
		mediaController = new MediaControllerView(getContext());

		if (detailView != null) {
			mediaController.setAnchorView(detailView);
			videoView.setController(mediaController);
		}

		shadowView.setVisibility(View.GONE);
		onImageShown();

		moreMenu = new PopupMenu(getContext(), detailView.findViewById(R.id.detailsMore));
		moreMenu.getMenuInflater().inflate(R.menu.photo, moreMenu.getMenu());

		setupCast();
	}

	/**
	 * Drops the zoom tiles so their bitmaps are no longer referenced, and unregisters the route
	 * callback if one exists.
	 */
	@Override
	protected void onDetachedFromWindow() {
		tileBitmaps = null;
		if (mediaRouter != null && routerCallback != null)
			mediaRouter.removeCallback(routerCallback);

		super.onDetachedFromWindow();
	}

	/**
	 * Lays tiles out row by row across the current centerRect, which may be zoomed, so the grid
	 * follows every pan and zoom. tileRects are reused between frames to avoid allocating on every
	 * draw.
	 */
	private void drawTiles(Canvas canvas, RectF centerRect) {
		if (tileRects == null)
			tileRects = new RectF[tileCount];

		float w = centerRect.width();
		float h = centerRect.height();
		int left = (int)centerRect.left;
		int top = (int)centerRect.top;
		float tilesPerRow = (float)Math.sqrt(tileCount);
		// Tile sizes are truncated to whole pixels, so the grid can end a few pixels short of the
		// rect's right and bottom edges.
		int tileWidth = (int)(w/ tilesPerRow);
		int tileHeight = (int)(h/ tilesPerRow);
		int halfTile = tileWidth / 2;

		for (int i = 0; i < tileCount; ++i) {
			if (tileRects[i] == null) {
				tileRects[i] = new RectF();
			}

			tileRects[i].left = left;
			tileRects[i].top = top;
			tileRects[i].right = (int)(tileRects[i].left + tileWidth);
			tileRects[i].bottom = (int)(tileRects[i].top + tileHeight);

			// The next tile starts at this tile's right edge.
			if (i > 0)
				left = (int)(tileRects[i].right);
			else
				left += tileWidth;

			// Wraps to the next row when the next tile would start within half a tile of the right
			// edge, which absorbs the truncation of tileWidth. Example: width 1080 and 64 tiles give
			// 8 columns of 135 and halfTile 67; after the eighth tile left reaches 1080 and the row
			// wraps.
			if (left + halfTile >= centerRect.right) {
				left = (int)centerRect.left;
				top = (int)tileRects[i].bottom;
			}

			// Tiles entirely outside the view are skipped, which keeps drawing a heavily zoomed
			// photo cheap.
			if (isOnScreen(tileRects[i]))
				canvas.drawBitmap(tileBitmaps[i], null, tileRects[i], null);
		}
	}

	private boolean isOnScreen(RectF rect) {
		// Overlap test against the view bounds; a rect that only touches an edge counts as off
		// screen.
		return !(rect.left >= this.getMeasuredWidth() || rect.right <= 0 || rect.top >= this.getMeasuredHeight() || rect.bottom <= 0);
	}

	/**
	 * Creates the tiles for fast zooming.
	 *
	 * @param src the bitmap to split
	 */
	void createTiles(Bitmap src) {
		// Tiles are only built while a center bitmap exists.
		final Bitmap dst = centerBitmap;

		if (src != null && dst != null) {
			try {
				// Cleared first, so onDraw falls back to the whole bitmap while tiles are cut.
				tileBitmaps = null;

				float w = src.getWidth();
				float h = src.getHeight();
				Bitmap[] futureTiles = new Bitmap[tileCount];
				// Truncated to a whole number of tiles per row: 8 for 64.
				float tilesPerRow = (int)Math.sqrt(tileCount);

				if (w / tilesPerRow <= src.getWidth() && h / tilesPerRow <= src.getHeight()) {
					float left = 0, top = 0;

					for (int i = 0; i < tileCount; ++i) {
						// Cuts tiles row-major. Example: a 4000 by 3000 bitmap gives 500 by 375
						// tiles; left advances by 500 until it reaches 4000, then top moves down
						// by 375 and left returns to 0.
						futureTiles[i] = Bitmap.createBitmap(src, (int)left, (int)top, (int)(w / tilesPerRow), (int)(h / tilesPerRow));

						left += w / tilesPerRow;

						if (left >= w) {
							top += h / tilesPerRow;
							left = 0;
						}
					}
				}

				// The array is published only after every tile was cut; an exception on the way
				// leaves tileBitmaps null.
				tileBitmaps = futureTiles;

				if (dst.getWidth() > dst.getHeight()) {
					Bitmap.createScaledBitmap(dst, 2048, (int)(2048f/ dst.getWidth() * dst.getHeight()), true);
				} else
					Bitmap.createScaledBitmap(dst, (int)(2048f/ dst.getHeight() * dst.getWidth()), 2048, true);
			} catch (OutOfMemoryError e) {
				// On out-of-memory the tiles are dropped, a collection is requested, and the
				// memory figures are logged together with the photo id.
				tileBitmaps = null;
				System.gc();
				InflikrApp.logException(new RuntimeException("OOM with " + InflikrApp.getMemoryInfo() + "[" + ((currentPhoto != null) ? currentPhoto.getId() : "?") + "]", e));
			} catch (Exception e) {
				tileBitmaps = null;
				InflikrApp.logException(e);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Fields are copied to locals because swipes and load callbacks may replace them
			// between the checks and the draws.
			final RectF center = centerRect;
			final Bitmap bmp = centerBitmap;
			final Photo photo = currentPhoto;

			if (bmp != null && center != null && bmp != placeholderBitmap) {
				// Tiles are only used while the details panel rests at the status bar height,
				// details are not hidden, and no scale or swipe is in progress; any other time the
				// whole bitmap is scaled into the rect.
				boolean useTiles = detailView.getY() == detailView.getStatusBarHeight() && !detailsHidden && tileBitmaps != null && !isScaling && !swiping;

				if (useTiles)
					drawTiles(canvas, center);
				else if (!extracted)
					canvas.drawBitmap(bmp, null, center, null);
			}
			else if (center != null) {
				// A missing or placeholder bitmap is drawn as a grey box with the icon centered in
				// it.
				canvas.drawRect(center, placeholderPaint);
				canvas.drawText(placeholderText, center.centerX() - placeholderTextBounds.centerX(), center.centerY() - placeholderTextBounds.centerY(), placeholderTextPaint);
			}

			final RectF prev = prevRect;
			final Bitmap prevBmp = prevBitmap;

			// Neighbour placeholders are only drawn when a neighbour photo exists, so no empty box
			// appears past either end of the stream.
			if (prevBmp != null && prev != null && prevBmp != placeholderBitmap)
				canvas.drawBitmap(prevBmp, null, prev, null);
			else if (prev != null && prevPhoto != null) {
				canvas.drawRect(prev, placeholderPaint);
				canvas.drawText(placeholderText, prev.centerX() - placeholderTextBounds.centerX(), prev.centerY() - placeholderTextBounds.centerY(), placeholderTextPaint);
			}

			final RectF next = nextRect;
			final Bitmap nextBmp = nextBitmap;

			if (nextBmp != null && next != null && nextBmp != placeholderBitmap)
				canvas.drawBitmap(nextBmp, null, next, null);
			else if (next != null && nextPhoto != null) {
				canvas.drawRect(next, placeholderPaint);
				canvas.drawText(placeholderText, next.centerX() - placeholderTextBounds.centerX(), next.centerY() - placeholderTextBounds.centerY(), placeholderTextPaint);
			}

			// The dimming overlay is skipped at alpha 10 or below.
			if (detailsOverlayPaint.getAlpha() > 10)
				canvas.drawRect(overlayRect, detailsOverlayPaint);
		} catch (Exception e) {
			// Errors while drawing are logged, so one bad frame does not end the app.
			InflikrApp.logException(e);
		}
	}

	/**
	 * Scrolls the stream so that the current photo's cell is in view.
	 *
	 * @return true if the stream has been scrolled
	 */
	final boolean scrollListToPhoto(boolean smooth, int offset) {
		// Smooth mode scrolls only when the cell is cut off, adding half the cell height of
		// margin: a cell at top -200 with height 400 scrolls by -400. The other mode centers the
		// cell with duration 0, e.g. cell center 1500 in a 1920 high list scrolls by 540, then
		// asks the adapter to load more from the photo's position.
		boolean result = false;
		if (((InflikrActivity)this.getContext()).getStreamAdapter() != null) {
			InflikrCellLayout photoCell = ((InflikrActivity)this.getContext()).getStreamAdapter().findCellLayout(currentPhoto);
			int photoTop = (int)((InflikrActivity)this.getContext()).getStreamAdapter().cellY(currentPhoto);
			int photoHeight = ((InflikrActivity)this.getContext()).getStreamAdapter().cellHeight(currentPhoto);

			if (smooth) {
				if (photoTop <= 0) {
					int aim = photoTop - photoHeight / 2;
					((InflikrActivity) this.getContext()).getStreamView().smoothScrollBy(aim, 50);

					result = true;
				} else if (photoTop + photoHeight >= ((InflikrActivity) this.getContext()).getStreamView().getMeasuredHeight()) {
					int aim = photoTop + photoHeight - ((InflikrActivity) this.getContext()).getStreamView().getMeasuredHeight();
					((InflikrActivity) this.getContext()).getStreamView().smoothScrollBy(aim + photoHeight / 2, 50);

					result = true;
				}
			} else {
				int cellCenter = photoTop + photoHeight / 2,
						viewCenter = ((InflikrActivity) this.getContext()).getStreamView().getMeasuredHeight() / 2;
				// This branch needs the cell to be currently laid out, since its position is read
				// from photoCell.
				if (cellCenter - viewCenter != 0 && photoCell != null) {
					((InflikrActivity) this.getContext()).getStreamView().smoothScrollBy(cellCenter - viewCenter, 0);
					((BasePhotoAdapter) ((InflikrActivity) this.getContext()).getStreamView().getAdapter()).loadMoreIfNeeded(((InflikrActivity) this.getContext()), photoCell.getPositionOf(currentPhoto));
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * touchHandler receives this view's touches and forwardTouch hands it events from other views;
	 * springSystem creates the swipe and details springs.
	 */
	private LightboxTouchListener touchHandler;
	MediaControllerView mediaController;
	private SpringSystem springSystem;

	private void init() {
		// Order matters: paints and the placeholder must exist before the slots are filled and
		// before setVisibility runs its hide branch.
		instance = this;

		this.touchHandler = new LightboxTouchListener(this);
		this.setOnTouchListener(touchHandler);
		this.initPaints();
		// A 1x1 bitmap compared by identity throughout; no pixel of it is ever drawn.
		placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		prevBitmap = placeholderBitmap;
		centerBitmap = placeholderBitmap;
		nextBitmap = placeholderBitmap;
		this.edgeHeight = ViewUtils.dpToPx(30);

		springSystem = SpringSystem.create();
		this.setBackgroundColor(Color.BLACK);
		// Starts hidden through the overridden setVisibility, which also clears the current photo.
		this.setVisibility(View.INVISIBLE);
	}

	public InflikrLightboxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public InflikrLightboxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public InflikrLightboxView(Context context) {
		super(context);
		this.init();
	}

	/**
	 * Fits the bitmap to the view width, then shrinks it if it would be taller than the view,
	 * centered both ways. Example in a 1080 by 1920 view: 800x600 becomes 1080x810 with top 555;
	 * 600x1200 would be 2160 high, so it becomes 960x1920 with left 60. A placeholder takes its
	 * aspect from the photo's medium size; a null bitmap leaves rect unchanged.
	 */
	private void fitRect(Bitmap bmp, RectF rect, float scale, Bitmap placeHolder, Photo photo) {
		if (bmp != null) {
			float srcW = bmp.getWidth(),
						srcH = bmp.getHeight();

			if (bmp == placeHolder && photo != null && photo.getMediumSize() != null) {
				srcW = this.getMeasuredWidth();
				srcH = this.getMeasuredWidth() / ((float)photo.getMediumSize().getWidth() / photo.getMediumSize().getHeight());
			}

			float scaledH = srcH * (this.getMeasuredWidth() / srcW),
						toW = this.getMeasuredWidth(),
						toH = scaledH * scale;

			if (toH > this.getMeasuredHeight()) { // too tall
				toW *= (this.getMeasuredHeight() / toH);
				toH = this.getMeasuredHeight();
			}

			rect.left = this.getMeasuredWidth() / 2f - toW / 2f;
			rect.right = rect.left + toW;
			rect.top = this.getMeasuredHeight() / 2f - toH / 2f;
			rect.bottom = rect.top + toH;
		}
	}

	public float getContentY() {
		return contentY;
	}

	public void settleContentY() {
		// Stops the transition animation as well as the vertical spring.
		TransitionHelper.stopAnimation();
		if (contentYSpring != null && !contentYSpring.isAtRest())
			contentYSpring.setAtRest();
	}

	public float getContentX() {
		return contentX;
	}

	public void settleContentX() {
		if (contentXSpring != null && !contentXSpring.isAtRest())
			contentXSpring.setAtRest();
	}

	public void handleSwipe(float y, float velocity) {
		// A downward fling faster than 30 or a drag past half the height dismisses the lightbox;
		// any other release animates it back in. Example: releasing at y 1000 in a 1920 high view
		// dismisses.
		if (velocity > 30 || y > this.getMeasuredHeight() / 2) {
			shadowView.setVisibility(View.INVISIBLE);
			TransitionHelper.animateOut((InflikrActivity)this.getContext(), velocity);
		} else if (velocity < -30) {
			shadowView.setVisibility(View.INVISIBLE);
			TransitionHelper.animateIn((InflikrActivity) this.getContext(), null, velocity);
		} else {
			shadowView.setVisibility(View.INVISIBLE);
			TransitionHelper.animateIn((InflikrActivity) this.getContext(), null, velocity);
		}
	}

	public void setContentY(float contentY) {
		try {
			// Ignored while zoomed. Only positive values, a drag downward, move the view; zero or
			// less is stored without moving anything.
			if (contentScale == 1) {
				this.contentY = contentY;

				if (contentY > 0) {
					detailView.setVisibility(View.GONE);
					alternateDetailView.setVisibility(View.GONE);
					((InflikrActivity) this.getContext()).getBlurEffectView().setVisibility(View.VISIBLE);
					shadowView.setVisibility(VISIBLE);
					// The details, the alternate panel and the video are hidden, and the blurred
					// stream and the shadow shown, so the stream appears behind the lightbox as it
					// is dragged down.
					videoView.hide();

					((InflikrActivity) this.getContext()).getWindow().setBackgroundDrawableResource(R.color.black);
					this.setY(contentY);
					// The shadow follows shadowOffset dp above this view's new top edge.
					shadowView.setY(getY() - ViewUtils.dpToPx(shadowOffset));
					// Parallax: the blur view rests one view height divided by parallaxRatio above
					// the top and moves down by the drag divided by the same ratio, so it travels
					// slower than the lightbox.
					float blurRestY = -getMeasuredHeight() / TransitionHelper.parallaxRatio;
					float blurShift = Math.max(getY(), 0) / TransitionHelper.parallaxRatio;
					((InflikrActivity) this.getContext()).getBlurEffectView().setY(blurRestY + blurShift);
				}
			}
		} catch (Exception e) {
			InflikrApp.logException(e);
		}
	}

	public void scrollDetails(float y, float velocity) {
		// Any open soft keyboard is hidden before the panel moves.
		if (inputMethodManager == null)
			inputMethodManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputMethodManager.isActive())
			inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);

		// Two velocity sentinels: Float.MIN_VALUE collapses the panel to the header and does
		// nothing if it is already there; Float.MAX_VALUE opens the comments. A zoomed photo is
		// first animated back to its fit.
		if (velocity != Float.MIN_VALUE || detailView.getY() != detailView.getStatusBarHeight()) {
			if (contentScale != 1)
				animateToCenter();

			float headerHeight = detailView.getStatusBarHeight();

			AppLogger.logDebug("InflikrLighboxView", "Scroll add details by " + y + " at " + velocity);
			// A new spring starts from the panel's current Y with the fling velocity, or 0 for the
			// sentinels; DetailsSpringListener moves the panels as it runs.
			detailsSpring = springSystem.createSpring();
			detailsSpring.setCurrentValue(detailView.getY());
			detailsSpring.setVelocity(velocity != Float.MAX_VALUE && velocity != Float.MIN_VALUE? velocity : 0);
			detailsSpring.addListener(new DetailsSpringListener(this));

			// Targets are negative Y values that slide the panel up. Example: height 1920,
			// navigation bar 96, status bar 72, footer 100 give targetDetails -1920+96+72+200 =
			// -1552 and targetComments -1552-1920+96+72 = -3304.
			float targetDetails = -this.getMeasuredHeight() + detailView.getNavigationBarHeight() + detailView.getStatusBarHeight() + detailView.getFooter().getMeasuredHeight() * 2;
			float targetComments = targetDetails - this.getMeasuredHeight() + detailView.getNavigationBarHeight() + detailView.getStatusBarHeight();

			if (InflikrApp.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				targetDetails -= detailView.getStatusBarHeightWhen(true);
				targetComments -= detailView.getStatusBarHeightWhen(true);
			}

			AppLogger.logDebug("InflikrLighboxView", "y="+detailView.getY()+" targetDetails="+targetDetails+" targetComments="+targetComments);

			// Opens further on an upward fling faster than 30, a release above half of
			// targetDetails, or the MAX sentinel; the MIN sentinel always takes the collapse
			// branch.
			if (!(velocity < -30 || y < targetDetails / 2 || velocity == Float.MAX_VALUE) || velocity == Float.MIN_VALUE) {
				// A panel already at the header gets no end value, so the spring stays at rest
				// there.
				if (detailView.getY() != headerHeight) {
					if (detailView.getY() + headerHeight > targetDetails || velocity == Float.MIN_VALUE)
						detailsSpring.setEndValue(headerHeight);
					else {
						detailsSpring.setEndValue(targetDetails);
					}
				}
			} else {
				// Only a panel already past the details position, or the MAX sentinel, goes on to
				// the comments, which are reloaded first.
				if ((detailView.getY() - headerHeight) < targetDetails || velocity == Float.MAX_VALUE) {
					detailView.reloadComments();
					detailsSpring.setEndValue(targetComments);
				} else {
					detailsSpring.setEndValue(targetDetails);
				}
			}
		}
	}

	public void moveDetails(float deltaY) {
		// Both panels move together so the alternate stays level with the current one;
		// detailsPhase is then set to 1 and the panel made visible.
		detailView.setY(detailView.getY() + deltaY);
		alternateDetailView.setY(detailView.getY());

		if (detailsPhase % 2 != 2) {
			detailsPhase = 1;
			updateDetailsVisibility();
		}
	}

	public float getAddDetailsContentY() {
		// getStartY of the current panel.
		return detailView.getStartY();
	}

	public void panImage(float deltaX, float deltaY) {
		// Clamps while panning: a rect wider than the view may not show a gap at either side,
		// while a narrower one must stay inside the view. Example: view 1080, rect width 2160 at
		// left -100 panned by 1200 goes to left -1300, right 860, then snaps to right 1080 and
		// left -1080. The vertical axis follows the same rules.
		if (centerRect != null) {
			float w = centerRect.width();
			float h = centerRect.height();

			centerRect.left -= deltaX;

			if (w >= this.getMeasuredWidth())
				centerRect.left = Math.min(0, centerRect.left);
			else
				centerRect.left = Math.max(0, centerRect.left);

			centerRect.right = centerRect.left + w;

			if (w >= this.getMeasuredWidth()) {
				// width of bitmap is bigger
				if (centerRect.right < this.getMeasuredWidth()) {
					centerRect.right = this.getMeasuredWidth();
					centerRect.left = centerRect.right - w;
				}
			} else {
				centerRect.right = Math.min(this.getMeasuredWidth(), centerRect.right);
				centerRect.left = centerRect.right - w;
			}

			centerRect.top -= deltaY;

			if (h >= this.getMeasuredHeight())
				centerRect.top = Math.min(0, centerRect.top);
			else
				centerRect.top = Math.max(0, centerRect.top);

			centerRect.bottom = centerRect.top + h;

			if (h >= this.getMeasuredHeight()) {
				// height of bitmap is bigger
				if (centerRect.bottom < this.getMeasuredHeight()) {
					centerRect.bottom = this.getMeasuredHeight();
					centerRect.top = centerRect.bottom - h;
				}
			} else {
				centerRect.bottom = Math.min(this.getMeasuredHeight(), centerRect.bottom);
				centerRect.top = centerRect.bottom - h;
			}

			invalidate();
		}
	}

	/**
	 * Needs centerRect and currentPhoto to be set.
	 */
	public void swipeToNeighbor(float begin, float velocity) {
		swiping = true;
		float center = begin;

		contentXSpring = springSystem.createSpring();
		// contentXSpring is new for every call and animates the horizontal offset back to 0
		// through LightboxSwapSpringListener.
		contentY = 0;

		// expand is the margin left and right of an unzoomed center photo; a panned photo must be
		// back at its edge before a swipe may change photo.
		float expand = (this.getMeasuredWidth() - centerRect.width()) / 2;
		// 1 = moved to next, -1 = moved to previous, 0 = stayed
		int direction;

		// Moves to the next photo on a leftward fling faster than 30 or when the photo's left edge
		// passes half the view width to the left, only if a next photo exists and the photo is not
		// panned away from its left edge, unless a slideshow is running.
		if ((velocity < -30 || centerRect.left + this.getMeasuredWidth() / 2 < 0) && nextPhoto != null && (centerRect.left - expand <= 0 || slideshowRunning)) {
			// The tiles belong to the photo being left.
			tileBitmaps = null;
			// The spring starts a page plus the 80 px gap further right, so after the rect shift
			// the new photo starts where it was drawn. Example: begin -600 on a 1080 wide view
			// gives 560, the left edge the next photo had at offset -600.
			center = this.getMeasuredWidth() + begin + 80;
			contentXSpring.setVelocity(velocity);
			shiftToNext();
			// The next photo comes in from the right, and slides in from there on an AirPlay device too.
			Airplay.pushPhoto(currentPhoto, centerBitmap, Gravity.RIGHT);
			// The panels swap, so the one laid out beside the old photo becomes current.
			InflikrPhotoDetailView current = detailView;
			detailView = alternateDetailView;
			alternateDetailView = current;
			mediaController.setAnchorView(detailView);
			detailView.findViewById(R.id.photoLoadingProgress).setVisibility(View.INVISIBLE);
			alternateDetailView.findViewById(R.id.photoLoadingProgress).setVisibility(View.INVISIBLE);
			direction = 1;
			if (slideshowRunning)
				scheduleSlideshow();
			// The new center photo starts without an original request.
			originalRequested = false;
			originalLoading = false;
			mediaController.setAnchorView(detailView);
		} else if ((velocity > 30 || centerRect.left + this.getMeasuredWidth() / 2 > this.getMeasuredWidth()) && prevPhoto != null && centerRect.right + expand >= this.getMeasuredWidth()) {
			tileBitmaps = null;
			// Mirror of the next case: a page plus 80 px to the left, and the rightward condition
			// requires a previous photo and the right edge not panned away.
			center = begin - this.getMeasuredWidth() - 80;
			contentXSpring.setVelocity(velocity);
			shiftToPrev();
			Airplay.pushPhoto(currentPhoto, centerBitmap, Gravity.LEFT);
			InflikrPhotoDetailView current = detailView;
			detailView = alternateDetailView;
			alternateDetailView = current;
			mediaController.setAnchorView(detailView);
			detailView.findViewById(R.id.photoLoadingProgress).setVisibility(View.INVISIBLE);
			alternateDetailView.findViewById(R.id.photoLoadingProgress).setVisibility(View.INVISIBLE);
			direction = -1;
			originalRequested = false;
			originalLoading = false;
			mediaController.setAnchorView(detailView);
		} else {
			direction = 0;
		}

		// Parity decides the new panel's visibility: even hides it.
		if (detailsPhase % 2 == 0)
			detailView.setVisibility(View.INVISIBLE);
		else
			detailView.setVisibility(View.VISIBLE);

		// A photo without an owner gets the current user, as in show2.
		if (currentPhoto.getOwner() == null)
			currentPhoto.setOwner(InflikrApp.getUser());

		detailView.setPhoto(currentPhoto);
		prepareVideo();

		contentXSpring.setCurrentValue(center);
		// Origami tension 20 and friction 7 set how strongly the offset springs toward 0 and how
		// much it settles.
		contentXSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(20, 7));
		contentXSpring.addListener(new LightboxSwapSpringListener(this, direction));
		contentXSpring.setEndValue(0);
	}

	public void setContentX(float contentX) {
		// Moving the content horizontally always hides the video and marks a swipe in progress.
		this.videoView.hide();
		swiping = true;

		try {
			this.contentX = contentX;

			// Layout only happens unzoomed; the rects are created on first use.
			if (contentScale == 1) {
				if (prevRect == null)
					prevRect = new RectF();

				if (centerRect == null)
					centerRect = new RectF();

				if (centerBitmapRect == null)
					centerBitmapRect = new RectF();

				if (nextRect == null)
					nextRect = new RectF();

				if (prevBitmap != null) {
					fitRect(prevBitmap, prevRect, 1, placeholderBitmap, prevPhoto);

					float expand = (this.getMeasuredWidth() - prevRect.width()) / 2;
					float srcW = prevRect.width();
					// The previous photo sits one page and an 80 px gap to the left. Example:
					// width 1080, a fitted width of 1080 and contentX -200 give left -80-1080-200
					// = -1360.
					prevRect.left = -80 - srcW + contentX - expand;
					prevRect.right = srcW + prevRect.left;
				}

				float expand = 0;

				if (centerBitmap != null) {
					fitRect(centerBitmap, centerRect, 1, placeholderBitmap, currentPhoto);

					expand = (this.getMeasuredWidth() - centerRect.width()) / 2;
					float srcW = centerRect.width();
					// The center photo is centered horizontally and shifted by contentX: with
					// expand 0 and contentX -200 its left is -200.
					centerRect.left = contentX + expand;
					centerRect.right = srcW + centerRect.left;

					// to have a backup in case the zoom rect needs to be reset
					centerBitmapRect.top = centerRect.top;
					centerBitmapRect.left = centerRect.left;
					centerBitmapRect.right = centerRect.right;
					centerBitmapRect.bottom = centerRect.bottom;
				}

				if (detailView != null) {
					AppLogger.logDebug("InflikrLighboxView", " set alpha to "+(1 - 1f / this.getMeasuredWidth() * 3f * Math.abs(contentX)));
					// The panel moves twice as fast as the photo; the alternate sits two view
					// widths plus 160 px away on whichever side it already is.
					detailView.setX((centerRect.left - expand) * 2);

					if (alternateDetailView.getX() > detailView.getX())
						alternateDetailView.setX(detailView.getX() + (this.getMeasuredWidth() * 2) + 160);
					else
						alternateDetailView.setX(detailView.getX() - (this.getMeasuredWidth() * 2) - 160);
				}

				if (nextBitmap != null) {
					fitRect(nextBitmap, nextRect, 1, placeholderBitmap, nextPhoto);

					float nextExpand = (this.getMeasuredWidth() - nextRect.width()) / 2;
					float srcW = nextRect.width();
					// The next photo sits one page plus 80 px to the right: with width 1080,
					// expand 0 and contentX -200 its left is 960.
					nextRect.left = nextExpand + (this.getMeasuredWidth() + contentX + 80);
					nextRect.right = srcW + nextRect.left;
				}

				invalidate();

				if (videoView != null)
					videoView.setPlaceHolder(centerBitmapRect);
			}
		} catch (Exception e) {
			InflikrApp.logException(e);
		}
	}

	/**
	 * Property setter for the contentScale ObjectAnimators: it reshapes centerRect through
	 * applyZoom. The stored contentScale is set by finishZoom and onSizeChanged, not here.
	 */
	public void setContentScale(float contentScale) {
		this.applyZoom(contentScale, 1f);
	}

	/**
	 * The zoomed size is the unzoomed fit times contentScale, placed at the focus center plus the
	 * start offset times zoomStartOffset. Needs a bitmap, both rects and a focus; otherwise
	 * nothing changes.
	 */
	public void applyZoom(float contentScale, float zoomStartOffset) {
		try {
			final RectF focus = scaleFocusRect;
			final Bitmap center = centerBitmap;
			final RectF dst = centerRect;
			final RectF src = centerBitmapRect;

			if (center != null && dst != null && src != null && focus != null) {
				// aspect ratio changed, the center rect needs a fresh layout
				if (Math.abs(src.width() / src.height() - (float)center.getWidth() / center.getHeight()) > 0.001f)
					this.setContentX(0);

				// Example: a 1080x810 fit at scale 2 becomes 2160x1620.
				float dstZoomW = src.width() * contentScale;
				float dstZoomH = src.height() * contentScale;

				dst.left = focus.centerX() + scaleOffsetX * zoomStartOffset;
				dst.top = focus.centerY() + scaleOffsetY * zoomStartOffset;
				dst.right = dst.left + dstZoomW;
				dst.bottom = dst.top + dstZoomH;

				// When the zoomed rect sticks out on one side while leaving a gap on the other, it
				// is pinned to the gap side. Example: view 1080, left 100 and right 2260 is pinned
				// to right 1080 and left -1080.
				if (dst.left < 0 && dst.right < this.getMeasuredWidth()) {
					// scale from left
					dst.left = 0;
					dst.right = dstZoomW;
				}

				if (dst.top < 0 && dst.bottom < this.getMeasuredHeight()) {
					// scale from top
					dst.top = 0;
					dst.bottom = dstZoomH;
				}

				if (dst.right > this.getMeasuredWidth() && dst.left >  0) {
					// scale from right
					dst.right = this.getMeasuredWidth();
					dst.left = dst.right - dstZoomW;
				}

				if (dst.bottom > this.getMeasuredHeight() && dst.top > 0) {
					// scale from bottom
					dst.bottom = this.getMeasuredHeight();
					dst.top = dst.bottom - dstZoomH;
				}

				invalidate();
			}
		} catch (Exception e) {
			// A running zoom animation is cancelled so a failing frame is not repeated.
			cancelAnimations();
			InflikrApp.logException(e);
		}
	}

	public void cancelAnimations() {
		try {
			AnimatorSet anim = animatorSet;

			if (anim != null && anim.isRunning())
				anim.cancel();
		} catch (Exception e) {
			InflikrApp.logException(e);
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector sgd) {
		// Needs the focus set by beginZoom. Returning false tells ScaleGestureDetector the event
		// was not handled, so it keeps accumulating and getScaleFactor stays relative to the
		// gesture start, which matches contentScale not changing until finishZoom.
		if (scaleFocusRect != null) {
			AnimatorSet anim = animatorSet;

			// While an animation runs, the event is consumed without zooming.
			if (anim != null && anim.isRunning())
				return true;

			this.scale(sgd.getFocusX(), sgd.getFocusY(), sgd.getScaleFactor());
		}

		return false;
	}

	public void scale(float x, float y, float factor) {
		// The total scale never drops below 0.8: at contentScale 1 a factor of 0.5 becomes 0.8.
		if (contentScale * factor < 0.8f)
			factor = 0.8f / contentScale;

		// The focus is a 15 px rect whose corner is 5 px up and left of the touch point, shifted
		// by any drag offset.
		scaleFocusRect.left  = x - 5;
		scaleFocusRect.top = y - 5;
		scaleFocusRect.right = x + 10;
		scaleFocusRect.bottom = y + 10;

		scaleFocusRect.top -= dragOffsetY;
		scaleFocusRect.bottom -= dragOffsetY;

		scaleFocusRect.left -= dragOffsetX;
		scaleFocusRect.right -= dragOffsetX;

		// The factor also serves as zoomStartOffset, so the recorded corner offset grows with the
		// zoom and keeps the focus point under the fingers.
		applyZoom(contentScale * factor, factor);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector sgd) {
		boolean result = false;
		// Drag offsets from a previous pinch are cleared.
		dragOffsetY = 0;
		dragOffsetX = 0;

		// Pinching only starts with no visible video and the details panel resting at the header
		// position, and it stops a running slideshow. It claims the gesture only when a real
		// bitmap is shown; during an animation it claims it without starting a zoom.
		if ((videoView == null || videoView.getVisibility() != View.VISIBLE) && detailView.getY() == detailView.getStatusBarHeight()) {
			this.stopSlideshowIfRunning();
			if (centerBitmap != placeholderBitmap) {
				AnimatorSet anim = animatorSet;
				if (anim != null && anim.isRunning()) {
					result = true;
				} else {
					this.beginZoom(sgd.getFocusX(), sgd.getFocusY());
					result = true;
				}
			}
		}

		return result;
	}

	void stopSlideshowIfRunning() {
		if (slideshowRunning) {
			InflikrApp.showMessage(R.string.stoppingSlideshow, Level.WARNING);
			this.endSlideshow();
		}
	}

	public void beginZoom(float x, float y) {
		InflikrAnalytics.getInstance().trackPhotoAction(currentPhoto, TrackerEvent.Scale);
		// Records where the image corner lies relative to the focus, for applyZoom.
		scaleOffsetX = centerRect.left - x;
		scaleOffsetY = centerRect.top - y;
		this.scaleFocusRect = new RectF(x - 5, y - 5, x + 10, y + 10);
		invalidate();
		// isScaling turns the tile path off until the zoom ends.
		isScaling = true;

		// The first zoom on a photo may fetch the original size when auto-loading is enabled.
		if (!originalRequested && InflikrApp.autoLoadOriginal((InflikrActivity)this.getContext()))
			this.loadOriginalIfAllowed(currentPhoto);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector sgd) {
		this.finishZoom(sgd.getScaleFactor());
		dragOffsetY = 0;
		dragOffsetX = 0;

		// The teaser shows only while the photo stays enlarged.
		if (contentScale > 1)
			detailView.showTeaser();
		else detailView.hideTeaser();
	}

	public void finishZoom(float factor) {
		try {
			// Commits the gesture's factor with the 0.8 floor. If the rect ends up smaller than
			// the fit, it animates back to scale 1 over 100 ms; otherwise scaling ends and the
			// focus is cleared. Example: 1 times 0.9 leaves a 729 high rect under an 810 fit, so
			// it resets.
			if (centerRect != null && centerBitmapRect != null) {
				// update current scale
				if (contentScale * factor >= 0.8f)
					contentScale = contentScale * factor;
				else
					contentScale = 0.8f;

				float srcFinalH = (centerRect.bottom - centerRect.top);
				// is still smaller than photo
				if (srcFinalH < centerBitmapRect.height()) {
					detailView.hideTeaser();
					// go back to 1
					this.resetZoomAfter(100);
				} else {
					scaleFocusRect = null;
					isScaling = false;
					invalidate();
				}
			}
		} catch (Exception e) {

			InflikrApp.logException(e);
		}
	}

	public void resetZoomAfter(long delay) {
		// Resets immediately with no end action; the delay is used as the animation duration.
		this.animateZoomReset(delay, null);
	}

	public void animateZoomReset(long delay, Runnable endAction) {
		// Nothing happens at scale 1. The animators call setContentScale, setLeftCenterRect and
		// setTopCenterRect by property name, so renaming those setters stops the animation.
		if (centerRect != null && centerBitmapRect != null && contentScale != 1) {
			ObjectAnimator scaleAnim   = ObjectAnimator.ofFloat(this, "contentScale", contentScale, 1),
			resetXAnim	= ObjectAnimator.ofFloat(this, "leftCenterRect", centerRect.left, centerBitmapRect.left),
			resetYAnim	= ObjectAnimator.ofFloat(this, "topCenterRect", centerRect.top, centerBitmapRect.top);
			this.cancelAnimations();
			animatorSet = new AnimatorSet();
			animatorSet.setDuration(delay);
			animatorSet.playTogether(scaleAnim,resetXAnim, resetYAnim);
			animatorSet.addListener(new AnimationEndListener(this, endAction));

			animatorSet.start();
		}
	}

	/**
	 * Property setter for the topCenterRect animations; keeps the height and moves only the top.
	 */
	public void setTopCenterRect(float y) {
		if (centerRect != null) {
			float h = centerRect.height();

			centerRect.top = y;
			centerRect.bottom = y + h;
		}
	}

	/**
	 * Property setter for the leftCenterRect animations; keeps the width and moves only the left.
	 */
	public void setLeftCenterRect(float v) {
		if (centerRect != null) {
			float w = centerRect.width();

			centerRect.left = v;
			centerRect.right = w + v;
		}

	}

	final void updateDetailsVisibility() {
		// Acts only while a photo is shown. An even phase hides the panel and the video
		// controller; an odd phase shows the panel, with the controller only for videos. Rects are
		// laid out again afterwards.
		boolean closed = detailsPhase % 2 == 0;

		if (this.currentPhoto != null) {
			if (closed) {
				detailView.setVisibility(View.INVISIBLE);
				videoView.hideController();
			} else if (detailsPhase % 2 == 1) {
				detailView.setVisibility(View.VISIBLE);

				if ("video".equals(currentPhoto.getMedia()) && videoView != null && videoRect != null)
					videoView.showController(videoRect.top);
				else
					videoView.hideController();

			} else if (detailsPhase % 2 == 2) {
				detailView.setVisibility(View.VISIBLE);
			}

			this.layoutRects();
			this.invalidate();
		}
	}

	public StaticLayout getDescription() {
		StaticLayout result = null;

		if (currentPhoto != null && currentPhoto.getDescription() != null) {
			// HTML entities in the description are unescaped, then wrapped to the view width minus
			// 40 px with descriptionPaint; without a description the result is null.
			String description = StringEscapeUtils.unescapeHtml4(currentPhoto.getDescription());
			int width = this.getMeasuredWidth() - 40;
			result = new StaticLayout(description, 0, description.length(), descriptionPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
		}

		return result;
	}

	public static InflikrLightboxView getInstance() {
		return instance;
	}

	public Photo getPhoto() {
		return currentPhoto;
	}

	@Override
	public boolean isShown() {
		return super.isShown();
	}

	/**
	 * Showing is defined by a current photo, which setVisibility clears when the view is hidden.
	 */
	public boolean isShowing() {
		boolean result = false;

		if (currentPhoto != null)
			result = true;

		return result;
	}

	public boolean handleBack() {
		// Always stops a slideshow and hides the video. Returns false only when the lightbox is
		// neither active nor showing, so the caller handles back itself.
		boolean result = true;
		this.stopSlideshowIfRunning();
		this.videoView.hide();

		if (active) {
			if (closeable)
				onClosed();
		} else if (this.isShowing())
			this.hide();
		else
			result = false;

		return result;
	}

	public void countDown() {
		if (readyLatch != null)
			readyLatch.countDown();
	}

	public void refresh() {
		// Does nothing unless a photo is shown.
		if (this.isShowing()) {
			detailView.refreshStats();
			this.updateCounts();
			this.invalidate();
		}
	}

	public void setPhoto(Photo photo) {
		if (photo != null) {
			// When the new object has the same id as the current photo, it takes the old one's
			// place in the prev/next chain so navigation still works; a null photo is ignored.
			if (currentPhoto != null && currentPhoto.getId() != null && currentPhoto.getId().equals(photo.getId())) {
				// keep context
				photo.setNext(currentPhoto.getNext());

				if (currentPhoto.getNext() != null)
					currentPhoto.getNext().setPrev(photo);

				if (currentPhoto.getPrev() != null)
					currentPhoto.getPrev().setNext(photo);

				photo.setPrev(currentPhoto.getPrev());
			}

			currentPhoto = photo;
		}
	}

	public Bitmap getUserBitmap() {
		return userBitmap;
	}

	public Bitmap getCenterBitmap() {
		return centerBitmap;
	}

	public void updateCounts() {
		// A count of -1 is treated as unknown and measured as an empty string, giving empty
		// bounds.
		String views = "";

		if (currentPhoto != null)
			if (currentPhoto.getViews() != -1)
				views = String.valueOf(currentPhoto.getViews());

		countPaint.getTextBounds(views, 0, views.length(), viewsBounds);

		views = "";

		if (currentPhoto != null)
			if (currentPhoto.getComments() != -1)
				views = String.valueOf(currentPhoto.getComments());

		countPaint.getTextBounds(views, 0, views.length(), commentsBounds);

		views = "";

		if (currentPhoto != null)
			if (currentPhoto.getFavorites() != -1)
				views = String.valueOf(currentPhoto.getFavorites());

		countPaint.getTextBounds(views, 0, views.length(), favoritesBounds);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The view is always stretched to its parent, whatever size the layout asked for.
		this.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		this.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

		layoutRects();
		// Scale is forced to 1 before setContentX, because setContentX only lays out unzoomed
		// content.
		this.contentScale = 1;
		this.setContentX(0);
		this.invalidate();
		AppLogger.logWarning("InflikrLighboxView", "new size "+ w +"x"+ h + " " + this.getMeasuredWidth());
	}

	public void resetDetails() {
		detailView.reloadComments();
	}

	void clearCache() {
		bitmapCache.clearCache();
	}

	public void onClosed() {
	}

	public void expandDetails() {
		// MAX_VALUE is the scrollDetails sentinel that opens the comments.
		this.scrollDetails(0, Float.MAX_VALUE);
	}

	public void downloadPhoto() {
		// Starts AirPlay discovery for the current photo, only while one is shown.
		if (this.isShowing())
			Airplay.startDiscovery(currentPhoto, this);
	}

	public void showOnAirPlay(InflikrSingleImageView photoView) {
		// Busy state is read from the static instance; the lightbox is opened first when no photo
		// is shown.
		if (!InflikrLightboxView.getInstance().isBusy()) {
			if (!this.isShowing())
				this.show2(photoView);

			if (this.centerBitmap != null)
				Airplay.startDiscovery(currentPhoto, this);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void setDetailsAlpha(int alpha) {
		// onDraw paints the overlay only above alpha 10.
		detailsOverlayPaint.setAlpha(alpha);
		this.invalidate();
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press hides the details and starts dragging the photo, unless a double-tap zoom
		// is active or handleSlideshowTap already used this press; that flag is reset after one
		// long press.
		if (!zooming && !longPressHandled) {
			this.stopSlideshowIfRunning();
			detailView.setVisibility(View.INVISIBLE);
			detailsHidden = true;
			invalidate();
			dragListener.startDrag(this, e);
		}
		if (longPressHandled) {
			longPressHandled = false;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	protected void shiftToNext() {
		long startTime = System.currentTimeMillis();
		// Rotates the three RectF objects instead of allocating: the old previous rect becomes the
		// new next one. The caller must ensure nextPhoto is set.
		RectF tmpRect = this.prevRect;

		this.prevRect = this.centerRect;
		this.centerRect = this.nextRect;

		// to have a backup in case the zoom rect needs to be reset
		this.centerBitmapRect.top = centerRect.top;
		this.centerBitmapRect.left = centerRect.left;
		this.centerBitmapRect.right = centerRect.right;
		this.centerBitmapRect.bottom = centerRect.bottom;
		this.nextRect = tmpRect;

		prevPhoto = currentPhoto;
		prevBitmap = centerBitmap;
		currentPhoto = nextPhoto;
		centerBitmap = nextBitmap;
		nextPhoto = nextPhoto.getNext();
		// The new far slot shows the placeholder unless the stream cell for that photo already has
		// a bitmap.
		nextBitmap = placeholderBitmap;
		InflikrCellLayout cellLayout = ((InflikrActivity)this.getContext()).getStreamAdapter().findCellLayout(nextPhoto);

		if (cellLayout != null && cellLayout.getBitmapFor(nextPhoto) != null)
			nextBitmap = cellLayout.getBitmapFor(nextPhoto);

		AppLogger.logDebug("InflikrLighboxView", "setNextAsCenter in " + (System.currentTimeMillis() - startTime) + "msec");
	}

	protected void shiftToPrev() {
		long startTime = System.currentTimeMillis();
		// Mirror of shiftToNext: the old next rect becomes the new previous one, and prevPhoto
		// must be set.
		RectF tmpRect = this.nextRect;

		this.nextRect = this.centerRect;
		this.centerRect = this.prevRect;

		// to have a backup in case the zoom rect needs to be reset
		this.centerBitmapRect.top = centerRect.top;
		this.centerBitmapRect.left = centerRect.left;
		this.centerBitmapRect.right = centerRect.right;
		this.centerBitmapRect.bottom = centerRect.bottom;
		this.prevRect = tmpRect;

		nextPhoto = currentPhoto;
		nextBitmap = centerBitmap;
		currentPhoto = prevPhoto;
		centerBitmap = prevBitmap;
		prevPhoto = prevPhoto.getPrev();
		prevBitmap = placeholderBitmap;

		InflikrCellLayout cellLayout = ((InflikrActivity)this.getContext()).getStreamAdapter().findCellLayout(prevPhoto);
		if (cellLayout != null && cellLayout.getBitmapFor(prevPhoto) != null)
			prevBitmap = cellLayout.getBitmapFor(prevPhoto);

		this.invalidate();
		AppLogger.logDebug("InflikrLighboxView", "setPrevAsCenter in " + (System.currentTimeMillis() - startTime) + "msec");
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean eat = false;

		// Taps only toggle the details while the panel rests at the header position; adding one
		// flips the parity, e.g. phase 1 becomes 2 and hides the panel.
		if (detailView.getY() == detailView.getStatusBarHeight()) {
			try {
				this.playSoundEffect(SoundEffectConstants.CLICK);
			} catch (Throwable t) {
				InflikrApp.logException(t);
			}

			if (!isTapConsumed(e)) {
				detailsPhase = detailsPhase + 1;
				this.favoriting = false;
				this.updateDetailsVisibility();
				eat = true;
			}
		}

		return eat;
	}

	public void animateToCenter() {
		// Animates zoom and position back to the fit over 500 ms, using zoomRect as the focus so
		// applyZoom keeps working during the animation; ResetAnimatorListener handles the end.
		RectF src = this.centerBitmapRect;
		final RectF dst = this.centerRect;

		if (dst != null && src != null) {
			this.isScaling = true;
			this.scaleFocusRect = this.zoomRect;

			ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(this, "contentScale", contentScale, 1),
							leftAnim	= ObjectAnimator.ofFloat(this, "leftCenterRect", dst.left, src.left),
							topAnim	= ObjectAnimator.ofFloat(this, "topCenterRect", dst.top, src.top);

			this.cancelAnimations();
			animatorSet = new AnimatorSet();
			animatorSet.setDuration(500);
			animatorSet.playTogether(scaleAnim, leftAnim, topAnim);
			animatorSet.addListener(new ResetAnimatorListener(this));
			animatorSet.start();
		}
	}

	public void zoomAtTouch(MotionEvent e) {
		// Double-tap zoom only starts with the panel at the header position, no visible video and
		// a real bitmap; during an animation the tap is ignored.
		if (detailView.getY() == detailView.getStatusBarHeight() && (videoView == null || videoView.getVisibility() != View.VISIBLE) && centerBitmap != placeholderBitmap) {
			AnimatorSet anim = animatorSet;
			if (anim == null || !anim.isRunning()) {
				// An enlarged photo returns to its fit instead of zooming further.
				if (contentScale != 1) {
					this.animateToCenter();
					detailView.hideTeaser();
				}
				else {    // zoom in
					InflikrAnalytics.getInstance().trackPhotoAction(currentPhoto, TrackerEvent.Scale);
					float scaleY;

					if (tileBitmaps != null && tileBitmaps.length == tileCount && tileBitmaps[0] != null) {
						scaleY = (float)tileBitmaps[0].getWidth() * (float)Math.sqrt(tileCount) / centerRect.width();
					}
					// scale so that the photo fills the view height
					scaleY = this.getMeasuredHeight() / centerRect.height();
					// The photo is scaled to fill the view height, pinned horizontally at the
					// tap's screen x and vertically at the view center.
					scaleOffsetX = centerRect.left - e.getRawX();
					scaleOffsetY = centerRect.top  - this.getMeasuredHeight()/ 2;

					// A photo that already fills the height is scaled to fill the width, pinned at
					// the tap's y instead.
					if (this.getMeasuredHeight() == centerRect.height()) {
						scaleY = this.getMeasuredWidth() / centerRect.width();
						scaleOffsetY = centerRect.top  - e.getRawY();
						scaleOffsetX = centerRect.left- this.getMeasuredWidth()/ 2;
					}

					isScaling = true;
					scaleFocusRect = zoomRect;

					float zoomDx, zoomDy;
					float scale = scaleY;
					// Example: view 1080x1920 with the photo at 1080x810, top 555: scale about
					// 2.37, scaleOffsetY 555-960 = -405, so the top moves to about 0; a tap at x
					// 540 moves the left to -740, keeping the tapped point in place.
					zoomDx = centerRect.left + scaleOffsetX * (scale - 1);
					zoomDy = centerRect.top  + scaleOffsetY * (scale - 1);
					ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(this, "contentScale", contentScale, scale),
							leftAnim	= ObjectAnimator.ofFloat(this, "leftCenterRect", centerRect.left, zoomDx),
							topAnim	= ObjectAnimator.ofFloat(this, "topCenterRect", centerRect.top, zoomDy);

					this.animatorSet = new AnimatorSet();
					this.animatorSet.setDuration(500);
					this.animatorSet.playTogether(scaleAnim, leftAnim, topAnim);
					// LightboxStartAnimationListener gets the target scale, since the animators
					// set only the rect.
					this.animatorSet.addListener(new LightboxStartAnimationListener(this, scale));
					this.animatorSet.start();
				}
			}
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Only sets the flag; the zoom itself is handled in onDoubleTapEvent.
		this.doubleTapped = true;
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		boolean eat = false;

		// Every event of the double tap is consumed while the panel rests at the header position.
		if (detailView.getY() == detailView.getStatusBarHeight()) {
			AnimatorSet anim = animatorSet;
			if (anim != null && anim.isRunning()) {
				eat = true;
			}
			else if (e.getAction() == MotionEvent.ACTION_DOWN) {
				zooming = false;
				moveCount = 0;
				downX = e.getX();
				downY = e.getY();
			}
			else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				++ moveCount;
				// A double tap followed by more than five moves becomes a drag zoom anchored at
				// the second tap's down point.
				if (moveCount > 5) {

					if (!zooming) {
						lastY = e.getY();
						zooming = true;
						zoomStartOffset = 0;
						zoomScale = 1;
						beginZoom(downX, downY);
					} else {
						float dy = lastY - e.getY();
						// Dragging up enlarges: each pixel adds density/500 to the factor, e.g. a
						// 50 px drag at density 3 adds 0.3.
						zoomScale = dy / 500 * InflikrApp.getDensity() + zoomScale;
						lastY = e.getY();
						scale(downX, downY, zoomScale);
					}
					detailView.showTeaser();
				}
			}
			else if (!zooming && e.getAction() == MotionEvent.ACTION_UP) {
				// A release without dragging runs the animated double-tap zoom instead.
				zoomAtTouch(e);
				doubleTapped = false;
			}
			else if (zooming && e.getAction() == MotionEvent.ACTION_UP) {
				finishZoom(zoomScale);
				zooming = false;
				doubleTapped = false;
			}

			eat = true;
		}

		return eat;
	}

	public ProgressBar getProgress() {
		// Looked up in the current panel, which changes on each swipe.
		return (ProgressBar)detailView.findViewById(R.id.photoLoadingProgress);
	}

	public boolean forwardTouch(View view, MotionEvent event) {
		return touchHandler.onTouch(view, event);
	}

	boolean handleSlideshowTap() {
		// The first tap during a slideshow warns and opens a 2 second window, cleared by
		// ClearSlideshowFlagTask; a second tap inside it stops the slideshow, marks the long press
		// as handled so no drag starts, and returns true.
		if (slideshowRunning) {
			if (slideshowTapPending) {
				InflikrApp.showMessage(R.string.stoppingSlideshow, Level.WARNING);
				this.endSlideshow();
				slideshowTapPending = false;
				longPressHandled = true;
				return true;
			}

			InflikrApp.showMessage(R.string.tapToStopSlideshow, Level.WARNING);
			slideshowTapPending = true;
			ViewUtils.getMainHandler().postDelayed(new ClearSlideshowFlagTask(this), 2000);
		}

		return false;
	}

	public void updateProgress(Photo photo, int percent) {
		// Progress for any other photo is ignored; 100 hides the bar.
		if (photo == currentPhoto) {
			ProgressBar progress = getProgress();

			if (progress != null) {
				if (percent != 100) {
					progress.setVisibility(View.VISIBLE);
					progress.setProgress(percent);
				} else {
					progress.setProgress(100);
					progress.setVisibility(View.GONE);
				}
			}
		}
	}

	private void setupCast() {
		// Needs moreMenu, so it runs at the end of onAttachedToWindow. A Cast route selector is
		// built and handed to the menu's route action provider when the menu has that item.
		if (moreMenu != null) {
			mediaRouter = MediaRouter.getInstance(this.getContext());
			routeSelector = new MediaRouteSelector.Builder()
					.addControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID")).build();

			this.routerCallback = new LightboxRouteCallback(this);
			MenuItem item = moreMenu.getMenu().findItem(R.id.route_provider);

			if (item != null) {
				CastActionProvider actionProvider = (CastActionProvider)item.getActionProvider();

				if (actionProvider != null) {
					actionProvider.setRouteSelector(routeSelector);
				}
			}
		}
	}
}
