/*
 * Splits a template full name at its last " - v" marker into the base name and the version text.
 * "Order - v12" gives "Order" and version 12. A name without the marker stays whole and gets
 * version 0.
 */
package com.sysavio.workflow.driver.template.internal;

import com.sysavio.workflow.core.util.Configuration;

public class TemplateNameUtil {
	private TemplateNameUtil(){
		
	}
	
	public static int getVersion (String fullName)
	{
		String[] values = splitFullName(fullName);
		return (values.length == 2) ? 
				Configuration.toInteger(values[1], 0) : 0;
	}
	
	public static String[] splitFullName(String fullName)
	{
		// Using lastIndexOf means a name that itself contains " - v" splits only at the final
		// marker.
		int index = fullName.lastIndexOf(" - v");
		return  (index == -1)? 
				new String[] {fullName} : 
				new String[]{fullName.substring(0, index), 
						fullName.substring(index + " - v".length())};
	}
	
	public static String getTemplateName(String fullName)
	{
		int index = fullName.lastIndexOf(" - v");
		return (index == -1) ? fullName : fullName.substring(0, index);
	}
	
}
