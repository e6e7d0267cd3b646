/*
 * String names for license parameters, with an array collecting most of them so callers can loop
 * over the keys.
 */
package com.sysavio.workflow.util.license;

public class LicenseKeyConstants {
	public static String SITE_ID = "siteID";
	public static String EXPIRATION_DATE = "expirationDate";
	public static String TEMPLATES = "templates";
	public static String RESOURCE_TYPES = "resourceTypes";
	public static String SYSTEM_RESOURCES = "systemResources";
	public static String HUMAN_RESOURCE = "humanResource";
	public static String SEAT_LICENSE = "seatLicense";
    public static String INGEST_THRUPUT = "ingest.thruput";
	@Deprecated
	public static String PMM_LICENSE = "PMMLicense";
	
	/**
	 * Filled once when the class loads, so reassigning a field later leaves this array unchanged;
	 * it holds eight keys, without INGEST_THRUPUT.
	 */
	public static String[] licenseParams = new String[] { SITE_ID,
		EXPIRATION_DATE, TEMPLATES, RESOURCE_TYPES, HUMAN_RESOURCE, SEAT_LICENSE, SYSTEM_RESOURCES, PMM_LICENSE}; 
	
}
