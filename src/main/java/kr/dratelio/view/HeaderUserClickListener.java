/*
 * Handles a tap on the header's user area. It closes the drawer and starts loading the bound
 * user's collections. Both calls cast the header's context to InflikrActivity.
 */
package kr.dratelio.view;

import android.view.View;

import com.googlecode.lantevel.people.User;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.load.CollectionsLoadTask;

class HeaderUserClickListener implements View.OnClickListener {
    
    final InflikrListHeaderView header;
    final User user;
    
    HeaderUserClickListener(InflikrListHeaderView header, User user) {
        this.header = header;
        this.user = user;
    }
    
    @Override
    public void onClick(View v) {
        // Close the drawer
        ((InflikrActivity) header.getContext()).closeDrawer();
        
        CollectionsLoadTask.loadCollections((InflikrActivity) header.getContext(), user);
    }
    
}
