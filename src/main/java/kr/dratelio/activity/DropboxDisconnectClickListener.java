/*
 * Dialog button handler that disconnects Dropbox from the settings screen. It resets the Dropbox
 * session, unchecks the preference, and restores the preference's "connect" title and summary.
 */
package kr.dratelio.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

import kr.dratelio.InflikrApp;
import kr.dratelio.storage.DropboxManager;

class DropboxDisconnectClickListener implements DialogInterface.OnClickListener {
    final SettingChangeListener listener;
    final CheckBoxPreference dropboxPreference;

    DropboxDisconnectClickListener(SettingChangeListener changeListener, CheckBoxPreference preference) {
        listener = changeListener;
        dropboxPreference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DropboxManager.getInstance().reset(listener.settingActivity);
        dropboxPreference.setChecked(false);
        listener.settingActivity.findPreference("flickr_dropbox").setTitle("Connect with Dropbox");
        listener.settingActivity.findPreference("flickr_dropbox").setSummary("Connect with your Dropbox account");
        // The saved username entry holds the same "Connect with your Dropbox account" text that
        // DropboxStatusTask uses for the unconnected state. commit writes it synchronously before
        // onClick returns.
        SharedPreferences.Editor editor = InflikrApp.getSettings().edit();
        editor.putString("flickr_dropbox_username", "Connect with your Dropbox account");
        editor.commit();
    }
}
