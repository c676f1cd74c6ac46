/*
 * Handles a tap on the header's photostream button. It closes the drawer, requires a signed-in
 * user, and then opens either the bound user's favorites or their photo stream.
 */
package kr.dratelio.view;

import android.view.View;

import com.googlecode.lantevel.people.User;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.load.PhotoListTask;

class HeaderFavoritesClickListener implements View.OnClickListener {
    
    final InflikrListHeaderView header;
    final User user;
    
    HeaderFavoritesClickListener(InflikrListHeaderView header, User user) {
        this.header = header;
        this.user = user;
    }
    
    @Override
    public void onClick(View v) {
        // Close the drawer
        ((InflikrActivity) header.getContext()).closeDrawer();
        
        if (InflikrApp.getUser() == null) {
            InflikrApp.showMessage(R.string.signinRequired, Level.WARNING);
        }
        else {
            // The button's current label decides the list. If it reads the favorites string,
            // favorites load; any other label loads the stream. The label must therefore match
            // what the button should open.
            if (header.photostreamButton.getText().equals(header.getContext().getString(R.string.userFavorites))) {
                PhotoListTask.startUserFavorites((InflikrActivity) header.getContext(), user);
            }
            else {
                PhotoListTask.startUserStream((InflikrActivity) header.getContext(), user);
            }
        }
    }
    
}
