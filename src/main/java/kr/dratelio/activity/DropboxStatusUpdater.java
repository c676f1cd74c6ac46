/*
 * Syncs the Dropbox checkbox preference with the stored Dropbox username. The summary shows the
 * name, or the default prompt text when no name is stored. The title and checked state switch
 * between the connect and disconnect forms to match.
 */
package kr.dratelio.activity;

import android.preference.CheckBoxPreference;

import kr.dratelio.InflikrApp;

class DropboxStatusUpdater implements Runnable
{
	final InflikrSettingActivity settingActivity;
	
	DropboxStatusUpdater(InflikrSettingActivity settingActivity)
	{
		this.settingActivity = settingActivity;
	}

	@Override
	public void run()
	{
		String dbPref = InflikrApp.getSettings().getString("flickr_dropbox_username", "Connect with your Dropbox account");
		settingActivity.findPreference("flickr_dropbox").setSummary(dbPref);
		// The default prompt doubles as the not-connected marker, so a stored username equal to
		// that text also reads as disconnected.
		if ("Connect with your Dropbox account".equals(dbPref))
		{
			settingActivity.findPreference("flickr_dropbox").setTitle("Connect with Dropbox");
			((CheckBoxPreference)settingActivity.findPreference("flickr_dropbox")).setChecked(false);
		}
		else
		{
			settingActivity.findPreference("flickr_dropbox").setTitle("Disconnect from Dropbox");
			((CheckBoxPreference)settingActivity.findPreference("flickr_dropbox")).setChecked(true);
		}
	}
}
