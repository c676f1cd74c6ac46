package kr.dratelio.muzei;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import kr.dratelio.cache.Category;
import kr.dratelio.cache2.AppLogger;

class TagEditorActionListener implements TextView.OnEditorActionListener {
    final InflikrMuzeiSettings settings;
    final SharedPreferences preferences;

    TagEditorActionListener(InflikrMuzeiSettings settings, SharedPreferences preferences) {
        this.settings = settings;
        this.preferences = preferences;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (textView == null) return false;
        // Only text exactly matching an entry in settings.itemNames is accepted. Anything else
        // turns the field red and returns false, so the editor action is not consumed.
        if (!settings.itemNames.contains(settings.detailsView.getText().toString())) {
            AppLogger.logDebug("InflikrMuzeiSettings", settings.detailsView.getText() + " not in " + settings.itemNames);
            textView.setTextColor(Color.RED);
            return false;
        }
        AppLogger.logDebug("InflikrMuzeiSettings", "Selected " + settings.detailsView.getText());
        // On a match the entry of that name in the chosen category is selected and saved, as a tap
        // on its suggestion does; the soft keyboard is dismissed, then the editor is swapped for
        // the label showing the chosen text.
        for (Category item : settings.itemsByKey.values()) {
            if (settings.detailsView.getText().toString().equals(item.name) && item.label.equals(settings.selectedCategory)) {
                settings.selectedItem = item;
            }
        }
        settings.saveCategory(preferences, settings.selectedItem);
        InputMethodManager imm = (InputMethodManager) settings.detailsView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(settings.detailsView.getWindowToken(), 0);
        settings.detailsView.setVisibility(View.GONE);
        settings.labelView.setVisibility(View.VISIBLE);
        settings.labelView.setText(textView.getText());
        return true;
    }
}
