package kr.dratelio.muzei;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Undoes the red mark TagEditorActionListener puts on unknown text as soon as the text changes.
 */
class DetailsTextWatcher implements TextWatcher {
    /**
     * Kept so the original colours can be put back.
     */
    final InflikrMuzeiSettings settings;
    // The field's own colours, taken when the watcher is attached.
    final ColorStateList normalColors;

    DetailsTextWatcher(InflikrMuzeiSettings settings) {
        this.settings = settings;
        // Must run before the field is first marked red, or the red would be kept as the normal
        // colour.
        normalColors = settings.detailsView.getTextColors();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit clears the mark, even one that leaves the text still unknown.
        settings.detailsView.setTextColor(normalColors);
    }
}
