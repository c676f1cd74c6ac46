/*
 * Hides the category details while the spinner's list is open and restores them when it closes.
 * For the user, set and group categories, the label with the chosen name comes back, or the empty
 * picker if nothing is chosen yet. Other categories keep both views hidden. On open, the connect
 * button is set INVISIBLE only if it was showing, and onPanelHidden checks that state to bring it
 * back.
 */
package kr.dratelio.muzei;

import android.view.View;

import kr.dratelio.cache2.AppLogger;
import kr.dratelio.view.SpinnerEventsListener;

class CategorySpinnerListener implements SpinnerEventsListener {
  final InflikrMuzeiSettings settings;

  CategorySpinnerListener(final InflikrMuzeiSettings settings) {
    this.settings = settings;
  }

  @Override
  public void onPanelShown() {
    settings.detailsView.setVisibility(View.GONE);
    settings.labelView.setVisibility(View.GONE);
    if (settings.connectButton.getVisibility() == View.VISIBLE) {
      // INVISIBLE rather than GONE keeps the layout stable, and onPanelHidden uses that state to
      // know which button to show again.
      settings.connectButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onPanelHidden() {
    AppLogger.logDebug("InflikrMuzeiSettings", "Closed");
    if ("User's photostream".equals(settings.selectedCategory)) {
      if (settings.selectedItem == null) {
        settings.detailsView.setVisibility(View.VISIBLE);
      } else {
        settings.labelView.setText(settings.selectedItem.name);
        settings.labelView.setVisibility(View.VISIBLE);
      }
    } else if ("My sets".equals(settings.selectedCategory)) {
      if (settings.selectedItem == null) {
        settings.detailsView.setVisibility(View.VISIBLE);
      } else {
        settings.labelView.setText(settings.selectedItem.name);
        settings.labelView.setVisibility(View.VISIBLE);
      }
    } else if ("My groups".equals(settings.selectedCategory)) {
      if (settings.selectedItem == null) {
        settings.detailsView.setVisibility(View.VISIBLE);
      } else {
        settings.labelView.setText(settings.selectedItem.name);
        settings.labelView.setVisibility(View.VISIBLE);
      }
    }
    // A button that refreshAccountState hid as GONE stays hidden here.
    if (settings.connectButton.getVisibility() == View.INVISIBLE) {
      settings.connectButton.setVisibility(View.VISIBLE);
    }
  }
}
