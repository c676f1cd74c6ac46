/*
 * A full-screen loading overlay with a spinner and a status text. getInstance finds the overlay by
 * id in the given activity and caches it in a static until it detaches from the window.
 * showLoading picks text, colour and spinner state and makes it visible; hide restores the stream
 * view's parent and the action bar; hideIfVisible also cancels the current PhotoListTask.
 * setProgressText may be called from any thread and posts to the view when off the main thread.
 */
package kr.dratelio.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.load.PhotoListTask;

/**
 * the things we see while loading
 * 
 */
public class InflikrLoadingOverlayView extends RelativeLayout {

    private static final Object       LOCK        = new Object();
    /**
     * Cleared on detach so a later getInstance searches the current activity again.
     */
    private static InflikrLoadingOverlayView     instance    = null;
    private Paint                     overlayPaint;
    private Path                      overlayPath;
    private static Bitmap             cachedBitmap= null;
    private TextView progressText;
    private ProgressBar progressBar;

    public InflikrLoadingOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public InflikrLoadingOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InflikrLoadingOverlayView(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.overlayPaint = new Paint();
        this.overlayPaint.setDither(true);
        this.overlayPaint.setAntiAlias(true);
        this.overlayPaint.setStyle(Paint.Style.FILL);
        // A closed rectangle over the whole screen, sized from the screen size at construction
        // time.
        this.overlayPath = new Path();
        overlayPath.setFillType(Path.FillType.WINDING);
        overlayPath.moveTo(0, 0);
        overlayPath.lineTo(0, InflikrApp.getScreenSize().y);
        overlayPath.lineTo(InflikrApp.getScreenSize().x, InflikrApp.getScreenSize().y);
        overlayPath.lineTo(InflikrApp.getScreenSize().x, 0);
        overlayPath.close();

        this.setBackgroundColor(Color.BLACK);
    }

    /**
     * Double-checked lookup under LOCK; c must be an Activity. If the layout has no overlay, null
     * is cached and the next call searches again.
     */
    public static InflikrLoadingOverlayView getInstance(Context c) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = (InflikrLoadingOverlayView) ((Activity)c).findViewById(R.id.loadingOverlay);
                }
            }
        }
        return instance;
    }

    /**
     * instructs the overlay to display a progress message to the user
     * 
     * @param progressId
     * @param obj
     */
    public void setProgressText(final int progressId, final Object... obj) {
        // Ignored while the overlay is hidden or the text view is missing.
        if (getVisibility() == View.VISIBLE) {
            AppLogger.logDebug("InflikrLoadingOverlayView", "overlay set text (" + progressText + ")");
            if (progressText != null) {
                // Text views may only be touched on the main thread, so other threads post an
                // OverlayMessageRunnable with the same arguments.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    this.post(new OverlayMessageRunnable(this, progressId, obj));
                }
                else {
                    // obj are format arguments for the string resource, e.g. a string with one %d
                    // and obj 30 shows 30 in its place.
                    progressText.setText(getContext().getResources().getString(progressId, obj));
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.imgProgress);
        progressText = (TextView) findViewById(R.id.textProgress);
        progressText.setTypeface(InflikrApp.getTextTypeface());
    }


    /**
     * Needs onFinishInflate or onAttachedToWindow to have found the progress views.
     */
    public void showLoading(boolean resetActionBarScroll, int progressTextId) {
        AppLogger.logDebug("InflikrLoadingOverlayView", "overlay show " + progressText);
        progressBar.setVisibility(View.VISIBLE);
        this.progressText.setVisibility(View.VISIBLE);
        // Reset to light grey each time so the red of an earlier offline message does not carry
        // over.
        this.progressText.setTextColor(Color.LTGRAY);
        // -1 means no resource: a fixed literal message is shown.
        if (progressTextId == -1) {
            this.progressText.setText("Hi Panda please load...");
            AppLogger.logDebug("InflikrLoadingOverlayView", "overlay show 1 " + progressText);
        }
        else {
            // The offline message is red with the spinner hidden; any other message keeps the
            // spinner.
            if (R.string.notConnectedCannotLoad == progressTextId) {
                this.progressText.setTextColor(Color.RED);
                progressBar.setVisibility(View.INVISIBLE);
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
            }
            this.progressText.setText(getContext().getResources().getString(progressTextId));
            AppLogger.logDebug("InflikrLoadingOverlayView", "overlay show 2 " + progressText.getText());
        }
        this.setVisibility(View.VISIBLE);
        // Optionally hides the action bar; the context must be an InflikrActivity.
        if (resetActionBarScroll) {
            ((InflikrActivity) getContext()).getActionBarView().hideBar();
        }
    }

    /**
     * removes the overlay
     */
    public void hide() {
        // Acts only when visible, so repeated calls do not touch the stream view or action bar
        // again.
        if (this.getVisibility() == VISIBLE) {
            AppLogger.logDebug("InflikrLoadingOverlayView", "hide");
            ((View) ((InflikrActivity) getContext()).getStreamView().getParent()).setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the overlay's layout space.
            this.setVisibility(View.INVISIBLE);
            ((InflikrActivity) getContext()).getActionBarView().showBar();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the static reference so a detached overlay is not returned by getInstance.
        instance = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Repeats the lookup from onFinishInflate only when it has not happened.
        if (progressText == null) {
            progressBar = (ProgressBar) findViewById(R.id.imgProgress);
            progressText = (TextView) findViewById(R.id.textProgress);
            progressText.setTypeface(InflikrApp.getTextTypeface());
        }
    }

    /**
     * @return true if the loading overlay was found to be shown, and was cancelled
     */
    public boolean hideIfVisible() {
        // Returns false and cancels nothing when the overlay is already hidden.
        boolean result = (getVisibility() == VISIBLE);
        if(result) {
            hide();
            PhotoListTask.cancelCurrent();
        }
        return result;
    }

}
