/*
 * Selects the Video tab. It highlights the video label in the accent color and resets the group
 * and photo labels to white.
 */
package kr.dratelio.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import kr.dratelio.InflikrApp;

class VideoTabClickListener implements View.OnClickListener {
    final InflikrActivity activity;
    final TextView videoLabel;
    final TextView groupLabel;
    final TextView photoLabel;

    VideoTabClickListener(InflikrActivity activity, TextView videoLabel, TextView groupLabel, TextView photoLabel) {
        this.activity = activity;
        this.videoLabel = videoLabel;
        this.groupLabel = groupLabel;
        this.photoLabel = photoLabel;
    }

    @Override
    public void onClick(View v) {
        videoLabel.setTextColor(InflikrApp.getAccentColor());
        groupLabel.setTextColor(Color.WHITE);
        photoLabel.setTextColor(Color.WHITE);
        // Only the mode field changes in this listener; it triggers no reload itself.
        activity.viewMode = MediaType.Video;
    }
}
