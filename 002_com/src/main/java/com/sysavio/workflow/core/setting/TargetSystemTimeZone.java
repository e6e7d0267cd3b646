package com.sysavio.workflow.core.setting;

import java.util.Calendar;

/**
 * Holds the time zone id of the system this application runs on.
 */
public final class TargetSystemTimeZone {
	/**
	 * Read once at class load from the JVM default time zone.
	 */
	public static String TIME_ZONE_ID;
	static {
		TIME_ZONE_ID = Calendar.getInstance().getTimeZone().getID();
	}
}
