/*
 * Rebuilds the main menu through DrawerAdapter before opening the drawer from the left, so the
 * menu is fresh each time it is shown.
 */
package kr.dratelio.activity;

import android.view.Gravity;
import android.view.View;

import kr.dratelio.adapter.DrawerAdapter;

class OpenDrawerMenuClickListener implements View.OnClickListener {
    final InflikrActivity activity;

    OpenDrawerMenuClickListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DrawerAdapter.loadMainMenu(activity);
        activity.drawerLayout.openDrawer(Gravity.LEFT);
    }
}
