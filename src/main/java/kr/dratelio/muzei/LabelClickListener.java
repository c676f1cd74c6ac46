/*
 * Tapping the label that shows the chosen name swaps it for the editable details view, focuses
 * that view and opens the keyboard.
 */
package kr.dratelio.muzei;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class LabelClickListener implements View.OnClickListener {
        final InflikrMuzeiSettings settings;

        LabelClickListener(final InflikrMuzeiSettings settings) {
          this.settings = settings;
        }

        @Override
        public void onClick(final View v) {
          settings.labelView.setVisibility(View.GONE);
          settings.detailsView.setVisibility(View.VISIBLE);
          // Focus is taken before showSoftInput, which acts on the view that will receive input.
          settings.detailsView.requestFocus();
          final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(settings.detailsView, InputMethodManager.SHOW_IMPLICIT);
        }
      }
