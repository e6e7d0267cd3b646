/*
 * Property names expected in the license file; licenseParams lists the seven names that
 * FileLicenseReader copies, in that order.
 */
package com.sysavio.workflow.core.licensing;

public class LicenseKeyConstants {
	public static String SITE_ID 			=	"siteID";
	public static String EXPIRATION_DATE 	=	"expirationDate";
	public static String TEMPLATES 			=	"templates";
	public static String RESOURCE_TYPES		=	"resourceTypes";
	public static String SYSTEM_RESOURCES	=	"systemResources";
	public static String HUMAN_RESOURCE		=	"humanResource";
	public static String SEAT_LICENSE		=	"seatLicense";


	/**
	 * The array is built from the field values when the class initialises, so reassigning a field
	 * later does not change it.
	 */
	public static String[] licenseParams={	
		SITE_ID, 
		EXPIRATION_DATE, 
		TEMPLATES ,
		RESOURCE_TYPES,
		HUMAN_RESOURCE,
		SEAT_LICENSE,
		SYSTEM_RESOURCES
	};



}
