/*
 * Holds permission names as string constants, one view, modify, create or delete entry per area:
 * CORBA, alerts, alert patterns, servers and hosts.
 */
package com.evtario.sysmonui.util;

public class RoleConstants {
	/**
	 * Each value contains spaces and mixed case, so any comparison against these names must use
	 * the exact text.
	 */
	public static final String viewCORBA = "View CORBA";
	public static final String deleteCORBA = "Delete CORBA";
	public static final String viewAlerts = "View Alerts";
	public static final String modifyAlerts = "Modify Alerts";
	public static final String createAlerts = "Create Alerts";
	public static final String deleteAlerts = "Delete Alerts";
	public static final String viewAlertPatterns = "View Alert Patterns";
	public static final String modifyAlertPatterns = "Modify Alert Patterns";
	public static final String createAlertPatterns = "Create Alert Patterns";
	public static final String deleteAlertPatterns = "Delete Alert Patterns";
	public static final String modifyServers = "Modify Servers";
	public static final String viewHosts = "View Hosts";
}
