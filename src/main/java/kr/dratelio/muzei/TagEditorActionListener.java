package kr.dratelio.muzei;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import kr.dratelio.cache2.AppLogger;

class TagEditorActionListener implements TextView.OnEditorActionListener {
    final InflikrMuzeiSettings settings;

    TagEditorActionListener(InflikrMuzeiSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (textView == null) return false;
        // Only text exactly matching an entry in settings.itemNames is accepted. Anything else
        // turns the field red and returns false, so the editor action is not consumed.
        if (!settings.itemNames.contains(settings.detailsView.getText().toString())) {
            AppLogger.logDebug("InflikrMuzeiSettings", settings.detailsView.getText() + " not in " + String.valueOf(settings.itemNames));
            textView.setTextColor(Color.RED);
            return false;
        }
        AppLogger.logDebug("InflikrMuzeiSettings", "Selected " + settings.detailsView.getText());
        // On a match the soft keyboard is dismissed, then the editor is swapped for the label
        // showing the chosen text.
        InputMethodManager in = (InputMethodManager) settings.detailsView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(settings.detailsView.getWindowToken(), 0);
        settings.detailsView.setVisibility(View.GONE);
        settings.labelView.setVisibility(View.VISIBLE);
        settings.labelView.setText(textView.getText());
        return true;
    }
}
