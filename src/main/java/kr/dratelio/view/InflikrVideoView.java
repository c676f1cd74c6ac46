/*
 * Plays a video photo on a SurfaceView inside the lightbox and acts as the MediaPlayerControl for
 * a MediaControllerView, which setController must attach before load, start, hide or detach, since
 * each of them uses it. load records the photo and keeps the loaded flag only when the same photo
 * object is already loaded. start checks pro status, then either resets the player and starts a
 * VideoPhotoLoadTask with buffering controls, or resumes the prepared video. onPrepared starts
 * playback, marks the photo loaded and shows the view over the lightbox's centre bitmap rect; hide
 * pauses and hides it again, and any touch on the view calls hide.
 */
package kr.dratelio.view;

import android.content.Context;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.googlecode.lantevel.photos.Photo;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;

public class InflikrVideoView extends FrameLayout implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayerControl {
    MediaPlayer mediaPlayer;
    MediaControllerView controller;
    Photo photo;

    private SurfaceView surfaceView;
    private RectF placeHolderRect;
    /**
     * True only after onPrepared for the current photo; loading a different photo clears it so the
     * next start loads anew.
     */
    private boolean loaded = false;

    public InflikrVideoView(Context context) {
        super(context);
        init();
    }

    public InflikrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InflikrVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mediaPlayer = new MediaPlayer();


        mediaPlayer.setOnPreparedListener(this);
        // The view stays invisible until a video is prepared or resumed, so the surface never
        // shows an empty frame over the lightbox.
        setVisibility(INVISIBLE);
    }

    public void setController(MediaControllerView controller) {
        this.controller = controller;
        this.controller.show();
        // The controller view stays hidden until showController; the controller then drives
        // playback through this view's MediaPlayerControl methods.
        this.controller.getControllerView().setVisibility(INVISIBLE);
        this.controller.setMediaPlayer(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppLogger.logDebug("InflikrVideoView", "onAttachedToWindow");
        surfaceView = (SurfaceView) findViewById(kr.dratelio.R.id.videoSurface);
        // The player receives the surface in surfaceCreated, so video can only be drawn after this
        // callback fires for the attached surface.
        surfaceView.getHolder().addCallback(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        // The view leaves with its screen: playback stops, the controller lets go of this player,
        // the player's native resources go, and a load still running finds its photo not shown.
        hide();
        controller.setMediaPlayer(null);
        mediaPlayer.release();
        photo = null;
        super.onDetachedFromWindow();
    }

    /**
     * load a video photo
     *
     * @param photo the photo
     */
    public void load(Photo photo, RectF placeHolder) throws java.io.IOException {

        // Same Photo object and already prepared: nothing is reloaded and the next start resumes
        // the existing player; any other photo clears loaded.
        if (this.photo == photo && loaded) {
            AppLogger.logDebug("InflikrVideoView", "already loaded " + photo);
            // do not load twice
            loaded = true;
            controller.showPausedControls();
        } else {
            AppLogger.logDebug("InflikrVideoView", "load " + photo);
            this.photo = photo;
            loaded = false;
            controller.showPausedControls();
        }
        // A null placeholder keeps the surface where it was.
        if (placeHolder != null) {
            setPlaceHolder(placeHolder);
        }
    }

    public void setPlaceHolder(RectF rect) {
        AppLogger.logDebug("InflikrVideoView", "setPlaceHolder to " + rect);
        if (rect != null) {
            // The surface takes the rect's size and position inside this frame, cut to whole
            // pixels; a rect from (0, 200) to (1080, 808.5) gives a 1080 x 608 surface at y 200,
            // and the rect is kept so start can restore it.
            surfaceView.getLayoutParams().width = (int) rect.width();
            surfaceView.getLayoutParams().height = (int) rect.height();
            surfaceView.setX(rect.left);
            surfaceView.setY(rect.top);
            surfaceView.requestLayout();
            placeHolderRect = rect;
        }
    }

    public void showController(float yp) {
        AppLogger.logWarning("InflikrVideoView", "Show controller");
        controller.getControllerView().setVisibility(VISIBLE);
    }

    public void hideController() {
        AppLogger.logWarning("InflikrVideoView", "Hide controller");
        controller.getControllerView().setVisibility(INVISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event, not only taps, hides the video and is consumed, so nothing beneath it
        // receives the touch.
        hide();
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLogger.logDebug("InflikrVideoView", "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogger.logDebug("InflikrVideoView", "surfaceCreated");
        try {
            mediaPlayer.setDisplay(holder);
        } catch (Exception e) {
            InflikrApp.logException(e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.logDebug("InflikrVideoView", "surfaceDestroyed");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLogger.logDebug("InflikrVideoView", "onPrepared");
        // Playback starts as soon as the player is prepared, then the surface moves to the
        // lightbox's centre bitmap rect and the details are hidden.
        mediaPlayer.start();
        controller.setMediaPlayer(this);
        controller.showPlayingControls();

        loaded = true;
        setVisibility(VISIBLE);

        setPlaceHolder(InflikrLightboxView.getInstance().getCenterBitmapRect());
        InflikrLightboxView.getInstance().setExtracted(true);
        InflikrLightboxView.getInstance().hideDetails();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        // Non-pro users only trigger the pro check with its message and a teaser event; playback
        // never starts for them here.
        if (!InflikrApp.checkPro((InflikrActivity) getContext(), getContext().getString(kr.dratelio.R.string.videoForPro), true)) {
            InflikrApp.sendEvent("inflikr", "button", "videoTeaser", null);
            return;
        }
        InflikrApp.sendEvent("inflikr", "button", "video", null);
        if (photo == null) {
            return;
        }
        InflikrLightboxView.getInstance().hideDetails();
        setPlaceHolder(placeHolderRect);
        if (!loaded) {
            // Returns the player to its idle state so a fresh source can be set for the current
            // photo.
            mediaPlayer.reset();

            controller.showBufferingControls();
            // Control returns right away; playback begins later in onPrepared.
            new VideoPhotoLoadTask(this, getContext(), photo).execute(new String[0]);
            return;

        } else {
            // After hide the prepared video is invisible, so resuming shows it again at the centre
            // rect and marks the lightbox extracted.
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
                setPlaceHolder(InflikrLightboxView.getInstance().getCenterBitmapRect());
                InflikrLightboxView.getInstance().setExtracted(true);
            }
            AppLogger.logDebug("InflikrVideoView", "playing");
            controller.showPlayingControls();
            mediaPlayer.start();
        }
    }

    @Override
    public void onControllerReset() {

    }

    public void hide() {
        // Acts only while visible, so repeated calls neither pause again nor clear the extracted
        // flag twice.
        if (this.getVisibility() == VISIBLE) {
            controller.showPausedControls();
            mediaPlayer.pause();
            setVisibility(INVISIBLE);
            InflikrLightboxView.getInstance().setExtracted(false);
        }
    }
}
