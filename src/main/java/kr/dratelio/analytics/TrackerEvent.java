/*
 * Photo actions that can be tracked, each carrying the short code written into a photo beacon's ac
 * field.
 */
package kr.dratelio.analytics;

public enum TrackerEvent
{
	LightboxOpen("lbo"), 
	LightboxSwap("lbs"),
	Favorite("fav"),
	Comment("com"),
	Share("shr"),
	Download("dl"),
	Scale("scl");

	
	private String code;
	private TrackerEvent(String code)
	{
		this.code = code;
	}
	public String getCode()
	{
		return code;
	}

	
	
}
