/*
 * People load task that fills the list header when its result arrives. It hides the header's
 * progress indicator, reveals the content container and binds the result as a buddy icon.
 */
package kr.dratelio.view;

import android.content.Context;
import android.view.View;

import com.googlecode.lantevel.util.BuddyIconable;

import kr.dratelio.R;
import kr.dratelio.load.PeopleLoadTask;

class HeaderIconLoader extends PeopleLoadTask {
    
    final InflikrListHeaderView header;
    
    HeaderIconLoader(InflikrListHeaderView header, Context context) {
        super(context);
        this.header = header;
    }

    @Override
    protected void deliverResult(Object result) {
        // The result is cast to BuddyIconable, so a result of any other type throws
        // ClassCastException here.
        showIcon((BuddyIconable) result);
    }
    
    protected void showIcon(BuddyIconable buddy) {
        header.findViewById(R.id.headerProgress).setVisibility(View.GONE);
        header.findViewById(R.id.headerContainer).setVisibility(View.VISIBLE);
        
        header.bindBuddy(buddy, null);
    }
}
