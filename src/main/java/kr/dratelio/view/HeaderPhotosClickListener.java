/*
 * Handles a tap on the header's photos control. It closes the drawer and then loads either photos
 * of the bound user or their stream, with no sign-in check.
 */
package kr.dratelio.view;

import android.view.View;

import com.googlecode.lantevel.people.User;

import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.load.PhotoListTask;

class HeaderPhotosClickListener implements View.OnClickListener {
    
    final InflikrListHeaderView header;
    final User user;
    
    HeaderPhotosClickListener(InflikrListHeaderView header, User user) {
        this.header = header;
        this.user = user;
    }
    
    @Override
    public void onClick(View v) {
        // Close the drawer
        ((InflikrActivity) header.getContext()).closeDrawer();

        // The choice reads the favorites button's label, not this button's. When that label is the
        // photo-of string, photos of the user load; otherwise the stream loads.
        if (header.favoritesButton.getText().equals(header.getContext().getString(R.string.userPhotoOf))) {
            PhotoListTask.startUserPhotoOf((InflikrActivity) header.getContext(), user);
        }
        else {
            PhotoListTask.startUserStream((InflikrActivity) header.getContext(), user);
        }
    }
    
}
