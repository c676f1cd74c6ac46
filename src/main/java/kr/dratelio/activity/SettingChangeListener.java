/*
 * Handles preference edits on the settings screen. A list preference updates its summary and the
 * change is accepted. For the set order key, it also logs an event and reorders all collections.
 * The Dropbox checkbox never accepts the change itself: a checked box asks for confirmation before
 * disconnecting, an unchecked one starts Dropbox authentication, and both return false.
 */
package kr.dratelio.activity;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import kr.dratelio.InflikrApp;
import kr.dratelio.storage.DropboxManager;
import kr.dratelio.load.CollectionsLoadTask;

class SettingChangeListener implements Preference.OnPreferenceChangeListener
{
	final InflikrSettingActivity settingActivity;
	
	SettingChangeListener(InflikrSettingActivity settingActivity)
	{
		this.settingActivity = settingActivity;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		boolean result = true;
		
		// newValue must not be null, since toString runs before any type check.
		String stringValue = newValue.toString();
		if (preference instanceof ListPreference)
		{
			settingActivity.setListPreferenceSummary((ListPreference) preference, stringValue);
			if (preference.getKey().equals("flickr_set_order") && (newValue instanceof String))
			{
				InflikrApp.sendEvent("inflikr", "setorder", (String) newValue, null);
				CollectionsLoadTask.reorderAll((String) newValue);
			}
		}
		else
		// dropbox checkbox
		if (preference.getKey().equals("flickr_dropbox"))
		{
			CheckBoxPreference checkBox = (CheckBoxPreference) preference;
			// isChecked still holds the value before this change, so checked means the user is
			// turning Dropbox off.
			if (checkBox.isChecked())
			{
				// confirm to disconnect
				AlertDialog.Builder builder = new AlertDialog.Builder(settingActivity);
		    	builder.setIcon(android.R.drawable.ic_dialog_alert)
	    				.setTitle("Hi")
	    				.setMessage("Do you really want to disconect Inflikr from Dropbox ?")
	    				.setPositiveButton("Yes", new DropboxDisconnectClickListener(this, checkBox))
	    				.setNegativeButton("No", null)
	    				.show();

		    	// Returning false rejects the toggle, so the box stays checked while the
		    	// confirmation dialog is open.
		    	checkBox.setChecked(true);
		    	result = false;
			}
			else
			{
				// authenticate with Dropbox
				checkBox.setChecked(false);
				DropboxManager.getInstance().startAuthentication(InflikrApp.getMainActivity(), settingActivity);
				result = false;
			}
		}
		return result;
	}
}
