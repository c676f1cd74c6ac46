/*
 * Settings screen built from the settings XML. onCreate attaches one shared SettingChangeListener
 * to seven preferences and fills six list summaries with the labels of their saved values. It also
 * posts a Dropbox status update 200 ms later. onResume starts a new DropboxStatusTask each time
 * the screen comes back, so the Dropbox checkbox matches the current connection.
 */
package kr.dratelio.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import font.support.core.util.FontContextWrapper;
import font.support.core.util.FontUtils;
import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.cache2.ViewUtils;

public class InflikrSettingActivity
        extends PreferenceActivity {
    /**
     * One listener instance serves every watched preference. It is given this activity, which is
     * how its dialogs reach settingActivity.findPreference.
     */
    private Preference.OnPreferenceChangeListener changeListener = new SettingChangeListener(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the wrapped context is in place before
        // anything is inflated.
        super.attachBaseContext(new FontContextWrapper(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The default font is set before super.onCreate and before the preferences are added
        // below.
        FontUtils.setDefaultFont("fonts/RobotoCondensed-Light.ttf");

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.flatDark);
        // The preferences must be loaded before the findPreference calls below, which would
        // otherwise find nothing.
        this.addPreferencesFromResource(R.xml.settings);
        try {
            // If the analytics call fails, the failure is reported but does not stop the screen
            // from being built.
            InflikrApp.sendView("kr.dratelio.activity.InflikrSettingActivity");
        } catch (Exception e) {
            InflikrApp.reportException(e);
        }
        this.findPreference("flickr_download_size").setOnPreferenceChangeListener(changeListener);
        this.findPreference("flickr_display_size_roaming").setOnPreferenceChangeListener(changeListener);
        this.findPreference("flickr_display_size").setOnPreferenceChangeListener(changeListener);
        this.findPreference("flickr_dropbox").setOnPreferenceChangeListener(changeListener);
        this.findPreference("flickr_set_order").setOnPreferenceChangeListener(changeListener);
        this.findPreference("flickr_slideshow_duration").setOnPreferenceChangeListener(changeListener);
        this.findPreference("flickr_first").setOnPreferenceChangeListener(changeListener);
        try {
            // Each key is read with the fallback "default". If the stored value is not one of the
            // list's entry values, that summary is cleared.
            this.setListPreferenceSummary((ListPreference) this.findPreference("flickr_download_size"),
                    InflikrApp.getSettings().getString("flickr_download_size", "default"));
            this.setListPreferenceSummary((ListPreference) this.findPreference("flickr_display_size"),
                    InflikrApp.getSettings().getString("flickr_display_size", "default"));
            this.setListPreferenceSummary((ListPreference) this.findPreference("flickr_display_size_roaming"),
                    InflikrApp.getSettings().getString("flickr_display_size_roaming", "default"));
            this.setListPreferenceSummary((ListPreference) this.findPreference("flickr_set_order"),
                    InflikrApp.getSettings().getString("flickr_set_order", "default"));
            this.setListPreferenceSummary((ListPreference) this.findPreference("flickr_slideshow_duration"),
                    InflikrApp.getSettings().getString("flickr_slideshow_duration", "default"));
            this.setListPreferenceSummary((ListPreference) this.findPreference("flickr_first"),
                    InflikrApp.getSettings().getString("flickr_first", "default"));
        } catch (Exception e) {
            // A missing or non-list preference makes a cast or call fail here. The remaining
            // summaries are then skipped, but the screen still opens.
            InflikrApp.reportException(e);
        }
        // DropboxStatusUpdater runs on the main handler 200 ms later, after onCreate has returned.
        ViewUtils.getMainHandler().postDelayed(new DropboxStatusUpdater(this), 200L);
    }

    public void setListPreferenceSummary(ListPreference pref, String value) {
        // findIndexOfValue gives -1 when the value is not an entry value, for example "default"
        // with no such entry, and the summary becomes null. Otherwise the readable entry at that
        // same index is shown.
        int index = pref.findIndexOfValue(value);
        pref.setSummary((index >= 0) ? pref.getEntries()[index] : null);
    }

    @Override
    protected void onResume() {
        // A new DropboxStatusTask is created on every resume because an AsyncTask instance can
        // execute only once. The empty argument is ignored by fetchDropboxStatus.
        super.onResume();

        (new DropboxStatusTask(this)).execute("");
    }
}
