/*
 * Selects the Group tab. It highlights the group label in the accent color, resets the photo and
 * video labels to white, and switches the activity's viewMode to Group.
 */
package kr.dratelio.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import kr.dratelio.InflikrApp;

class GroupTabClickListener implements View.OnClickListener {
    final InflikrActivity activity;
    final TextView groupLabel;
    final TextView photoLabel;
    final TextView videoLabel;

    GroupTabClickListener(InflikrActivity activity, TextView groupLabel, TextView photoLabel, TextView videoLabel) {
        this.activity = activity;
        this.groupLabel = groupLabel;
        this.photoLabel = photoLabel;
        this.videoLabel = videoLabel;
    }

    @Override
    public void onClick(View v) {
        groupLabel.setTextColor(InflikrApp.getAccentColor());
        photoLabel.setTextColor(Color.WHITE);
        videoLabel.setTextColor(Color.WHITE);
        // Only the mode field changes in this listener; it triggers no reload itself.
        activity.viewMode = MediaType.Group;
    }
}
