/*
 * Gives live feedback while the refresh interval seek bar is dragged, and commits on release.
 * During a drag, labelView borrows the space to show the candidate interval, with its previous
 * text and visibility kept in savedLabel and savedVisibility. On release these are put back,
 * intervalLabel shows the final value, the index is saved and the art source is asked to
 * reschedule.
 */
package kr.dratelio.muzei;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;

import kr.dratelio.cache2.ViewUtils;

class IntervalSeekListener implements SeekBar.OnSeekBarChangeListener {
        final InflikrMuzeiSettings settings;
        final SharedPreferences preferences;
        private String savedLabel;
        public int savedVisibility;

        IntervalSeekListener(final InflikrMuzeiSettings settings, final SharedPreferences preferences) {
          this.settings = settings;
          this.preferences = preferences;
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
          // Example: progress 2 maps through intervalMillis to one hour, shown as Refresh every
          // followed by the formatted duration.
          settings.labelView.setText("Refresh every " + ViewUtils.formatDuration(InflikrMuzeiSettings.intervalMillis.get(progress)));
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
          savedLabel = settings.labelView.getText().toString(); 
          savedVisibility = settings.labelView.getVisibility();
          // INVISIBLE keeps intervalLabel's space in the layout while labelView stands in for it.
          settings.intervalLabel.setVisibility(View.INVISIBLE);
          settings.labelView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
          settings.labelView.setText(savedLabel);
          settings.labelView.setVisibility(savedVisibility);
          settings.intervalLabel.setText("Refresh every " + ViewUtils.formatDuration(InflikrMuzeiSettings.intervalMillis.get(seekBar.getProgress())));
          settings.intervalLabel.setVisibility(View.VISIBLE);
          final SharedPreferences.Editor editor = preferences.edit();
          // The stored value is the seek bar index, which onCreate maps back through
          // intervalMillis.
          editor.putInt("muzei_interval", seekBar.getProgress());
          editor.commit();
          
          Intent intent = new Intent("kr.dratelio.muzei.InflikrMuzeiArtSource.ACTION_RESCHEDULE");
          intent.setClass(seekBar.getContext(), InflikrMuzeiArtSource.class);
          settings.startService(intent);
        }
      }
