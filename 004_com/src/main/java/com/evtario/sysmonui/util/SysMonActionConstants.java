/*
 * Action names held as string constants whose values equal their field names.
 */
package com.evtario.sysmonui.util;

public class SysMonActionConstants {

	//action constants
	public static final String alertHistDetail = "alertHistDetail";
	public static final String corbaMaintenance = "corbaMaintenance";
}
