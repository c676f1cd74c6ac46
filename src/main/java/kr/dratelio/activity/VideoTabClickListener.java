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

    VideoTabClickListener(InflikrActivity activity, TextView v, TextView g, TextView p) {
        this.activity = activity;
        videoLabel = v;
        groupLabel = g;
        photoLabel = p;
    }

    @Override
    public void onClick(View v) {
        videoLabel.setTextColor(InflikrApp.getAccentColor());
        groupLabel.setTextColor(Color.WHITE);
        photoLabel.setTextColor(Color.WHITE);
        activity.viewMode = MediaType.Video;
    }
}
