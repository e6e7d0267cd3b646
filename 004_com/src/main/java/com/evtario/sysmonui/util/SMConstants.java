package com.evtario.sysmonui.util;

/**
 * Integer codes for the alert implementations; each code must stay distinct.
 */
public class SMConstants {
	
	// Sysmon Application name
	public static final String ALERTFACTORY = "Alerts"; 
	// Sysmon Alert Implementations
	public static final int EMAIL = 0;
	public static final int SNMP = 1;
}
