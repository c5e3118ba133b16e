package com.ralravia.automate.workflow.core.utils.general;

/**
 * Helper class for use in a UI element, allows for the display to a user to
 * include a GMT offset representation of the time zone.
 * 
 *
 */
public class TimeZone {

	private String timeZoneID;
	private String representation;
	private String displayName;
	private int rawOffset;
	
	
	/**
	 * Creates a new TimeZone instance representing the provided time zone ID
	 * 
	 * @param timeZoneID a time zone ID (e.g. "Pacific/Honolulu", "Asia/Ho_Chi_Minh", "US/Arizona")
	 */
	public TimeZone(String timeZoneID){
		this.timeZoneID = timeZoneID;
		java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone(timeZoneID);
		rawOffset = timeZone.getRawOffset();
		String offset = "GMT";
		if(rawOffset != 0){
			 // Java's getRawOffset is in milliseconds and ignores daylight saving; the absolute
			 // value is split into hours and minutes so that the sign can be added separately. For
			 // example, -36000000 gives 10 and 0, shown as "GMT-10:00".
			 int hoursOffset = (Math.abs(rawOffset)/1000/60/60);
			 // The leftover minutes cover zones with fractional offsets. For example, 19800000 ms
			 // is 330 minutes, giving 5 hours and 30 minutes.
			 int minutesOffset = (Math.abs(rawOffset)/1000/60)-(hoursOffset*60);
			 if(rawOffset > 0){
				 offset += "+";
			 }
			 else{
				 offset += "-";
			 }
			 offset += String.format("%02d:%02d", hoursOffset, minutesOffset);
		}
		// Any parenthesised part of the JVM display name is removed, so the representation ends
		// with exactly one bracketed time zone ID.
		displayName = timeZone.getDisplayName().replaceAll(" \\([^\\)]+\\)","");
		// A zero offset gives just "(GMT)" with no sign or digits.
		representation = "("+offset+") "+displayName+" ("+timeZoneID+")";
	}
	
	/**
	 * Gets a simple display name for the represented time zone.
	 * 
	 * @return display name for time zone
	 */
	public String GetDisplayName(){
		return displayName;
	}
	
	/**
	 * Gets the time zone ID for the represented time zone.
	 * 
	 * @return time zone ID
	 */
	public String GetTimeZoneID(){
		return timeZoneID;
	}
	
	/**
	 * Gets the offset from GMT in milliseconds for the represented time zone.
	 * 
	 * @return offset from GMT in milliseconds
	 */
	public int GetRawOffset(){
		return rawOffset;
	}
	
	/**
	 * Generates representation string for display, has format:
	 * (GMT[OFFSET]) [DISPLAY_NAME] ([TIME_ZONE_ID])
	 * <br>Examples:
	 * <br>(GMT-10:00) Hawaii-Aleutian Standard Time (Pacific/Honolulu)
	 * <br>(GMT+07:00) Vietnam Time (Asia/Ho_Chi_Minh)
	 * <br>(GMT-07:00) Mountain Standard Time (US/Arizona)
	 * <br>(GMT) Coordinated Universal Time (UTC)
	 */
	@Override
	public String toString(){
		return representation;
	}
}
