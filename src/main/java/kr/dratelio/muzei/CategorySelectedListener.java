/*
 * Reacts to a new choice in the settings category spinner. Picking the same category again only
 * redisplays the current choice. A different category either opens the user, set or group picker,
 * or, for any other category, saves the category at that spinner position at once. It reads and
 * writes selection state held on the settings activity, including the reselecting flag that
 * onCreate sets when it restores a saved choice.
 */
package kr.dratelio.muzei;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import kr.dratelio.cache2.AppLogger;

class CategorySelectedListener implements AdapterView.OnItemSelectedListener {
        final InflikrMuzeiSettings settings;
        final SharedPreferences preferences;

        CategorySelectedListener(final InflikrMuzeiSettings settings, final SharedPreferences preferences) {
          this.settings = settings;
          this.preferences = preferences;
        }

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
           AppLogger.logDebug("InflikrMuzeiSettings", "onItemSelected with " + settings.reselecting + " " + settings.selectedCategory + " vs " + settings.categoryNames.get(position));
          // Same category selected again: only show the current choice
          if (settings.selectedCategory != null && settings.selectedCategory.equals(settings.categoryNames.get(position))) {
            if (settings.selectedItem == null) {
              settings.detailsView.setVisibility(View.VISIBLE);
            } else {
              settings.labelView.setText(settings.selectedItem.name);
              settings.labelView.setVisibility(View.VISIBLE);
            }
          } else {
            settings.selectedCategory = settings.categoryNames.get(position);
            // When onCreate has restored a saved category, the first event only records its name
            // and clears the flag, so the restored item is neither wiped nor saved again.
            if (settings.reselecting) {
              settings.reselecting = false;
            } else {
              if (view != null) {
                settings.selectedItem = null;
                AppLogger.logDebug("InflikrMuzeiSettings", "Category selected is " + settings.selectedCategory);
                settings.detailsView.setVisibility(View.GONE);
                settings.labelView.setVisibility(View.GONE);
                if ("User's photostream".equals(settings.selectedCategory)) {
                  settings.showUserPicker();
                } else if ("My sets".equals(settings.selectedCategory)) {
                  settings.showSetPicker();
                } else if ("My groups".equals(settings.selectedCategory)) {
                  settings.showGroupPicker();
                } else {
                  // This category needs no second choice, so it is stored at once and saveCategory
                  // asks the art source to reload.
                  settings.selectedItem = settings.categoryItems.get(position);
                  settings.labelView.setText("");
                  settings.saveCategory(preferences, settings.selectedItem);
                }
              } // null view when just laid out...
            }
          }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
          AppLogger.logDebug("InflikrMuzeiSettings", "Nothing selected");
        }
      }
