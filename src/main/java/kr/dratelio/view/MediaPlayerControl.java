/*
 * Playback queries (position, duration, buffering, whether pausing and seeking are allowed), play,
 * pause and seek commands, and a controller-reset callback.
 */
package kr.dratelio.view;

/**
 * The player MediaControllerView drives.
 */
public interface MediaPlayerControl {

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();

    int getBufferPercentage();

    int getCurrentPosition();

    int getDuration();

    boolean isPlaying();

    void pause();

    void seekTo(int pos);

    void start();

    void onControllerReset();
}
