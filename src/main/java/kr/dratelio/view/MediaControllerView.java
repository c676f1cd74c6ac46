/*
 * Playback controller that drives a MediaPlayerControl through buttons, a seek bar and key events,
 * drawing its widgets from the mediacontroller subtree of an anchor InflikrPhotoDetailView.
 * setAnchorView must be called before show, hide or any button update, because the widgets are
 * bound lazily from that anchor whenever seekBar is still null. Small listener classes and a
 * ControllerHandler share its package-private state: mediaPlayer, isShowing and isDragging gate a
 * 16 ms progress loop. formatTime and updateProgress turn player positions into the seek bar's
 * 1000-step scale and the time labels. Three show*Controls methods switch the widgets between the
 * playing, paused and buffering layouts.
 */
package kr.dratelio.view;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;

public class MediaControllerView extends FrameLayout {
	/**
	 * Player under control; when it is null, most actions return early.
	 */
	MediaPlayerControl mediaPlayer;
	/**
	 * Buffer behind formatter; formatTime clears it before each use so a result holds a single
	 * time.
	 */
	StringBuilder formatBuilder;
	Formatter formatter;
	/**
	 * Carries message 2 for the progress loop and message 1 for hide.
	 */
	Handler mHandler = new ControllerHandler(this);
	/**
	 * Set to true only by showPlayingControls and cleared by hide and by the paused and buffering
	 * layouts; the progress loop stops once it is false.
	 */
	boolean isShowing;
	/**
	 * True while the user drags the seek bar; updateProgress then skips its refresh so the drag
	 * isn't overwritten.
	 */
	boolean isDragging;

	private InflikrPhotoDetailView anchorView;

	/**
	 * Live mode leaves the visibility of the seek and nav buttons as the layout sets it.
	 */
	private boolean isLiveMode;
	private boolean isSeekable;
	private boolean hasNextPrev;
	private ProgressBar loadingProgress;
	private LinearLayout seekBarLayout;
	private TextView totalTimeView;
	TextView currentTimeView;
	/**
	 * Also acts as the bound flag: while it is null, the public methods call bindViews on the
	 * anchor first.
	 */
	private ProgressBar seekBar;
	private ImageButton pauseButton;
	private ImageButton ffwdButton;
	private ImageButton rewButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	/**
	 * A null listener leaves the matching nav button disabled.
	 */
	private OnClickListener nextListener;
	private OnClickListener prevListener;
	private Context mContext;
	/**
	 * One listener per control, each holding this view to reach its state.
	 */
	private OnClickListener pauseListener = new PlayPauseClickListener(this);
	private OnClickListener screenToggleListener = new ScreenToggleClickListener(this);
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBarChangeListener(this);
	private OnClickListener rewListener = new RewindClickListener(this);
	private OnClickListener ffwdListener = new ForwardClickListener(this);

	/**
	 * Defaults to seekable, which keeps the rewind and fast-forward buttons visible.
	 */
	public MediaControllerView(Context context) {
		this(context, true);
	}

	public MediaControllerView(Context context, boolean seekable) {
		super(context);
		mContext = context;
		isSeekable = seekable;
	}

	/**
	 * Refreshes the play/pause icon at once, so the anchor must already be set.
	 */
	public void setMediaPlayer(MediaPlayerControl player) {
		mediaPlayer = player;
		updatePlayPauseButton();
		onMediaStateChanged();
	}

	/**
	 * Keeps the controller subtree hidden until show is called; INVISIBLE keeps its layout space.
	 */
	public void setAnchorView(InflikrPhotoDetailView view) {
		anchorView = view;
		anchorView.findViewById(R.id.mediacontroller).setVisibility(View.INVISIBLE);
	}

	public View getControllerView() {
		return anchorView.findViewById(R.id.mediacontroller);
	}

	/**
	 * Looks up each control under v and wires its listener. Rewind and fast-forward follow
	 * isSeekable, and next/prev are gone without hasNextPrev, unless live mode is on. The loading
	 * spinner and both time labels are dereferenced without checks. The show*Controls methods
	 * re-run this on every call, rewiring listeners and making a new formatter.
	 */
	private void bindViews(View v) {
		pauseButton = (ImageButton) v.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(pauseListener);
		}

		ffwdButton = (ImageButton) v.findViewById(R.id.ffwd);
		if (ffwdButton != null) {
			ffwdButton.setOnClickListener(ffwdListener);
			if (!isLiveMode) {
				ffwdButton.setVisibility(isSeekable ? View.VISIBLE : View.GONE);
			}
		}

		rewButton = (ImageButton) v.findViewById(R.id.rew);
		if (rewButton != null) {
			rewButton.setOnClickListener(rewListener);
			if (!isLiveMode) {
				rewButton.setVisibility(isSeekable ? View.VISIBLE : View.GONE);
			}
		}

		nextButton = (ImageButton) v.findViewById(R.id.next);
		if (nextButton != null && !isLiveMode && !hasNextPrev) {
			nextButton.setVisibility(View.GONE);
		}

		prevButton = (ImageButton) v.findViewById(R.id.prev);
		if (prevButton != null && !isLiveMode && !hasNextPrev) {
			prevButton.setVisibility(View.GONE);
		}

		seekBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
		if (seekBar != null) {
			// The lookup is typed as ProgressBar, so drag callbacks are attached only when it is a
			// real SeekBar.
			if (seekBar instanceof SeekBar) {
				((SeekBar) seekBar).setOnSeekBarChangeListener(seekListener);
			}
			// A 1000-step scale, which both updateProgress and the seek listener assume.
			seekBar.setMax(1000);
		}

		loadingProgress = (ProgressBar) v.findViewById(R.id.photoLoadingProgress);
		loadingProgress.setVisibility(View.GONE);
		seekBarLayout = (LinearLayout) v.findViewById(R.id.seekBar);
		totalTimeView = (TextView) v.findViewById(R.id.time);
		totalTimeView.setTypeface(InflikrApp.getTypeface());
		currentTimeView = (TextView) v.findViewById(R.id.time_current);
		currentTimeView.setTypeface(InflikrApp.getTypeface());

		// Formats into formatBuilder using the default locale's conventions.
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());

		updateNavButtons();
	}

	/**
	 * Shows the controller with the default 3000 ms value.
	 */
	public void show() {
		show(3000);
	}

	/**
	 * Only ever disables buttons. Running last in setEnabled lets the player's capabilities
	 * override a blanket enable. An IncompatibleClassChangeError from the can* calls is swallowed,
	 * leaving the buttons as they were.
	 */
	private void disableUnsupportedButtons() {
		if (mediaPlayer == null) {
			return;
		}
		try {
			if (pauseButton != null && !mediaPlayer.canPause()) {
				pauseButton.setEnabled(false);
			}
			if (rewButton != null && !mediaPlayer.canSeekBackward()) {
				rewButton.setEnabled(false);
			}
			if (ffwdButton != null && !mediaPlayer.canSeekForward()) {
				ffwdButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError ex) {
		}
	}

	/**
	 * Binds the widgets if needed, makes the subtree visible, refreshes the icon, and sends
	 * message 2 for one progress refresh; the handler repeats it only while isShowing is set.
	 */
	public void show(int timeout) {
		if(seekBar == null) {
			bindViews(anchorView);
		}
		anchorView.findViewById(R.id.mediacontroller).setVisibility(View.VISIBLE);

		updatePlayPauseButton();
		onMediaStateChanged();
		mHandler.sendEmptyMessage(2);
	}

	/**
	 * Hiding clears isShowing, which ends the progress loop at its next tick.
	 */
	public void hide() {
		if (seekBar == null) {
			bindViews(anchorView);
		}
		anchorView.findViewById(R.id.mediacontroller).setVisibility(View.INVISIBLE);
		isShowing = false;
	}

	/**
	 * Splits milliseconds into h:mm:ss, or mm:ss under an hour. For example, 3725000 ms gives 1 h,
	 * 2 min and 5 s, which is "1:02:05", and 65000 ms gives "01:05".
	 */
	final String formatTime(int millis) {
		int seconds = (millis / 1000) % 60;
		int minutes = (millis / 60000) % 60;
		int hours = millis / 3600000;
		// Without this reset, each format would append to the previous result in the shared
		// buffer.
		formatBuilder.setLength(0);
		return hours > 0 ? formatter.format("%d:%02d:%02d", new Object[] { Integer.valueOf(hours),
				Integer.valueOf(minutes), Integer.valueOf(seconds) }).toString() : formatter.format("%02d:%02d",
				new Object[] { Integer.valueOf(minutes), Integer.valueOf(seconds) }).toString();
	}

	/**
	 * Pushes the player's position, buffer level and times into the widgets unless a drag is in
	 * progress. Returns the position, or 0 when skipped.
	 */
	final int updateProgress() {
		int position = 0;
		if ((mediaPlayer != null) && (!isDragging)) {
			position = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();
			long pos;
			if (seekBar != null) {
				// A duration of zero or less leaves the primary progress untouched and avoids
				// dividing by zero.
				if (duration > 0) {
					// Long arithmetic keeps position*1000 from overflowing; 30000 of 120000 ms
					// gives 250.
					pos = 1000L * position / duration;
					seekBar.setProgress((int) pos);
				}
				int percent = mediaPlayer.getBufferPercentage();
				// A buffer percentage of 45 becomes 450 on the 1000-step scale.
				seekBar.setSecondaryProgress(percent * 10);
			}
			if (totalTimeView != null) {
				totalTimeView.setText(formatTime(duration));
			}
			if (currentTimeView != null) {
				currentTimeView.setText(formatTime(position));
			}
		}
		return position;
	}

	/**
	 * Any touch re-shows the controller and consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		show(3000);
		return true;
	}

	/**
	 * Trackball motion re-shows the controller but is not consumed.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(3000);
		return false;
	}

	/**
	 * Maps media and navigation keys to player actions, acting only on the first down event of a
	 * press (repeat count 0), so a held key doesn't toggle repeatedly. Volume keys go to the
	 * default dispatch, back and menu hide the controller, and other keys re-show it and pass on.
	 * With no player, every key reports handled and nothing happens.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean uniqueDown = false;
		boolean handled = true;
		if (mediaPlayer != null) {
			int keyCode = event.getKeyCode();
			uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
					|| keyCode == KeyEvent.KEYCODE_SPACE) {
				if (uniqueDown) {
					doPlayPause();
					show(3000);
					if (pauseButton != null) {
						pauseButton.requestFocus();
					}
				}
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				if (uniqueDown && !mediaPlayer.isPlaying()) {
					mediaPlayer.start();
					updatePlayPauseButton();
					show(3000);
				}
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				if (uniqueDown && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					updatePlayPauseButton();
					show(3000);
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
				handled = super.dispatchKeyEvent(event);
			} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
				if (uniqueDown) {
					hide();
				}
			} else {
				show(3000);
				handled = super.dispatchKeyEvent(event);
			}
		}

		return handled;
	}

	/**
	 * The icon shows what a tap will do: pause while playing, play otherwise.
	 */
	public void updatePlayPauseButton() {
		if(seekBar == null) {
			bindViews(anchorView);
		}
		if ((anchorView == null) || (pauseButton == null) ||  mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			pauseButton.setImageResource(R.drawable.ic_action_pause);
		} else {
			pauseButton.setImageResource(R.drawable.ic_action_play);
		}
	}

	/**
	 * Empty hook called after a player is set and on each show; subclasses may override it.
	 */
	public void onMediaStateChanged() {
	}

	/**
	 * Toggles between start and pause, then refreshes the icon to match.
	 */
	final void doPlayPause() {
		if(seekBar == null) {
			bindViews(anchorView);
		}
		if (mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}
		updatePlayPauseButton();
	}

	/**
	 * Used by the screen toggle listener; delegates to the player's onControllerReset.
	 */
	final void doPlaybackAction() {
		if(seekBar == null) {
			bindViews(anchorView);
		}
		if (mediaPlayer != null) {
			mediaPlayer.onControllerReset();
		}
	}

	/**
	 * Next and prev need a listener as well as the enabled flag, and disableUnsupportedButtons
	 * then turns off what the player can't do, so setEnabled(true) may still leave some buttons
	 * disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if(seekBar == null) {
			bindViews(anchorView);
		}
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if (ffwdButton != null) {
			ffwdButton.setEnabled(enabled);
		}
		if (rewButton != null) {
			rewButton.setEnabled(enabled);
		}
		if (nextButton != null) {
			nextButton.setEnabled(enabled && nextListener != null);
		}
		if (prevButton != null) {
			prevButton.setEnabled(enabled && prevListener != null);
		}
		if (seekBar != null) {
			seekBar.setEnabled(enabled);
		}
		disableUnsupportedButtons();
		super.setEnabled(enabled);
	}

	/**
	 * Wires the next and prev listeners; a null listener also disables its button.
	 */
	private void updateNavButtons() {
		if (seekBar == null) {
			bindViews(anchorView);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(nextListener);
			nextButton.setEnabled(nextListener != null);
		}
		if (seekBar == null) {
			bindViews(anchorView);
		}
		if (prevButton != null) {
			prevButton.setOnClickListener(prevListener);
			prevButton.setEnabled(prevListener != null);
		}
	}

	/**
	 * Playing layout. isShowing is set before message 2 is sent so the loop keeps running. Seek
	 * bar, times and transport buttons become visible; next and prev are hidden but keep their
	 * space.
	 */
	public void showPlayingControls() {
		bindViews(anchorView);
		isShowing = true;
		mHandler.sendEmptyMessage(2);
		updateProgress();

		seekBar.setVisibility(View.VISIBLE);
		currentTimeView.setVisibility(View.VISIBLE);
		totalTimeView.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);

		pauseButton.setVisibility(View.VISIBLE);
		ffwdButton.setVisibility(View.VISIBLE);
		rewButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		prevButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Paused layout: only the play button stays visible, and clearing isShowing lets a running
	 * loop stop at its next tick.
	 */
	public void showPausedControls() {
		bindViews(anchorView);
		anchorView.findViewById(R.id.mediacontroller).setVisibility(View.VISIBLE);
		isShowing = false;
		pauseButton.setImageResource(R.drawable.ic_action_play);


		seekBar.setVisibility(View.INVISIBLE);
		currentTimeView.setVisibility(View.INVISIBLE);
		totalTimeView.setVisibility(View.INVISIBLE);
		loadingProgress.setVisibility(View.GONE);

		pauseButton.setVisibility(View.VISIBLE);
		ffwdButton.setVisibility(View.INVISIBLE);
		rewButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		prevButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Buffering layout: the spinner is visible, the pause button is GONE so it takes no space, and
	 * the other controls are invisible; clearing isShowing stops the loop.
	 */
	public void showBufferingControls() {
		bindViews(anchorView);
		isShowing = false;


		seekBar.setVisibility(View.INVISIBLE);
		currentTimeView.setVisibility(View.INVISIBLE);
		totalTimeView.setVisibility(View.INVISIBLE);
		loadingProgress.setVisibility(View.VISIBLE);

		pauseButton.setVisibility(View.GONE);
		ffwdButton.setVisibility(View.INVISIBLE);
		rewButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		prevButton.setVisibility(View.INVISIBLE);
	}
}
