/*
 * Handles a tap on the header's contact control. It first closes the drawer, then starts contact
 * actions for the bound user, or shows a sign-in warning when nobody is signed in.
 */
package kr.dratelio.view;

import android.view.View;

import com.googlecode.lantevel.people.User;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.load.ContactActions;

class HeaderContactClickListener implements View.OnClickListener {
    
    final InflikrListHeaderView header;
    final User user;
    
    HeaderContactClickListener(InflikrListHeaderView header, User user) {
        this.header = header;
        this.user = user;
    }
    
    @Override
    public void onClick(View v) {
        // Close the drawer
        ((InflikrActivity) header.getContext()).closeDrawer();
        
        // This checks the signed-in app user, not the user shown in the header.
        if (InflikrApp.getUser() == null) {
            InflikrApp.showMessage(R.string.signinRequired, Level.WARNING);
        }
        else {
            ContactActions.start((InflikrActivity) header.getContext(), user);
        }
    }
    
}
