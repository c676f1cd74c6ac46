/*
 * Stores the Wi-Fi checkbox state under muzei_wifi as soon as it changes; commit writes it
 * synchronously and no service request is sent.
 */
package kr.dratelio.muzei;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class WifiCheckListener implements CompoundButton.OnCheckedChangeListener {
        final InflikrMuzeiSettings settings;
        final SharedPreferences preferences;

        WifiCheckListener(final InflikrMuzeiSettings settings, final SharedPreferences preferences) {
          this.settings = settings;
          this.preferences = preferences;
        }

        @Override
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
          final SharedPreferences.Editor editor = preferences.edit();
          // onCreate reads this key with true as the default.
          editor.putBoolean("muzei_wifi", isChecked);
          editor.commit();
        }
      }
