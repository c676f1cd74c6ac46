/*
 * Checks the Dropbox connection and shows the result on the settings screen. fetchDropboxStatus
 * runs on a background thread, finishing authentication and saving a "Connected with" text when it
 * succeeds. Its returned string goes to updateDropboxPreference on the main thread, which is where
 * the preference views are changed.
 */
package kr.dratelio.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;

import kr.dratelio.InflikrApp;
import kr.dratelio.storage.DropboxManager;

class DropboxStatusTask extends AsyncTask<String, Integer, String> {
    final InflikrSettingActivity activity;

    DropboxStatusTask(InflikrSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchDropboxStatus(params);
    }

    @Override
    protected void onPostExecute(String result) {
        updateDropboxPreference(result);
    }

    protected String fetchDropboxStatus(String... params) {
        // This default text is also the marker that updateDropboxPreference compares against, so
        // the two literals must stay identical.
        String result = "Connect with your Dropbox account";
        DropboxManager manager = DropboxManager.getInstance();
        String username = manager.completeAuthentication(activity);
        // A null username leaves the default text in place, and nothing is written to the
        // settings.
        if (username != null) {
            result = "Connected with " + username;
            SharedPreferences.Editor editor = InflikrApp.getSettings().edit();
            editor.putString("flickr_dropbox_username", "Connected with " + username);
            editor.commit();
        }
        return result;
    }

    protected void updateDropboxPreference(String result) {
        // Any other text, such as "Connected with user1", checks the box and offers disconnecting.
        // In both branches the result string becomes the summary.
        if ("Connect with your Dropbox account".equals(result)) {
            activity.findPreference("flickr_dropbox").setTitle("Connect with Dropbox");
            ((CheckBoxPreference)activity.findPreference("flickr_dropbox")).setChecked(false);
        } else {
            activity.findPreference("flickr_dropbox").setTitle("Disconnect from Dropbox");
            ((CheckBoxPreference)activity.findPreference("flickr_dropbox")).setChecked(true);
        }
        activity.findPreference("flickr_dropbox").setSummary(result);
    }
}
