/*
 * Handles a pick from the details view's suggestions. It hides the keyboard, takes the Category
 * the adapters stored as the row's tag and saves it through saveCategory. It then swaps the editor
 * for the label showing the picked name.
 */
package kr.dratelio.muzei;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import kr.dratelio.cache.Category;
import kr.dratelio.cache2.AppLogger;

class SuggestionClickListener implements AdapterView.OnItemClickListener {
        final InflikrMuzeiSettings settings;
        final SharedPreferences preferences;

        SuggestionClickListener(final InflikrMuzeiSettings settings, final SharedPreferences preferences) {
          this.settings = settings;
          this.preferences = preferences;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
          // Without a row view there is no tag to read, so the click is ignored.
          if (view != null) {
            AppLogger.logDebug("InflikrMuzeiSettings", "Selected " + settings.detailsView.getText());
            final InputMethodManager imm = (InputMethodManager) settings.detailsView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(settings.detailsView.getWindowToken(), 0);
            // HIDE keyboard
            settings.selectedItem = (Category) view.getTag();
            settings.saveCategory(preferences, settings.selectedItem);
            settings.detailsView.setVisibility(View.GONE);
            settings.labelView.setVisibility(View.VISIBLE);
            // The row text is the Category's name, as set by the adapters' getView.
            settings.labelView.setText(((TextView) view).getText());
          }
        }
      }
