/*
 * Reloads the drawer's main menu and then opens the drawer from the left edge, so the menu is
 * rebuilt on every open.
 */
package kr.dratelio.activity;

import android.view.Gravity;
import android.view.View;

import kr.dratelio.adapter.DrawerAdapter;

class OpenDrawerClickListener implements View.OnClickListener {
    final InflikrActivity activity;

    OpenDrawerClickListener(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DrawerAdapter.loadMainMenu(activity);
        activity.drawerLayout.openDrawer(Gravity.LEFT);
    }
}
