/*
 * Selects the Photo tab. It highlights the photo label in the accent color and turns the group and
 * video labels white.
 */
package kr.dratelio.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import kr.dratelio.InflikrApp;

class PhotoTabClickListener implements View.OnClickListener {
    final InflikrActivity activity;
    final TextView photoLabel;
    final TextView groupLabel;
    final TextView videoLabel;

    PhotoTabClickListener(InflikrActivity activity, TextView photoLabel, TextView groupLabel, TextView videoLabel) {
        this.activity = activity;
        this.photoLabel = photoLabel;
        this.groupLabel = groupLabel;
        this.videoLabel = videoLabel;
    }

    @Override
    public void onClick(View v) {
        photoLabel.setTextColor(InflikrApp.getAccentColor());
        groupLabel.setTextColor(Color.WHITE);
        videoLabel.setTextColor(Color.WHITE);
        // Only the mode field changes in this listener; it triggers no reload itself.
        activity.viewMode = MediaType.Photo;
    }
}
