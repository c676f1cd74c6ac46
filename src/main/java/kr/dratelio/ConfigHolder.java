/*
 * Holds the shared config object; loading this class calls RemoteConfig.reloadConfig.
 */
package kr.dratelio;

import org.json.JSONObject;

class ConfigHolder
{

	public static JSONObject remoteConfig = null;
	static 
	{
		RemoteConfig.reloadConfig();
	}
}
