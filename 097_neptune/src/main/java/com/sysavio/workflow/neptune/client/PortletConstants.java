/*
 * Localized strings for the portlets' titles and state names, bound through GWT's
 * ConstantsWithLookup so that entries can also be fetched by key at runtime.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface PortletConstants extends ConstantsWithLookup {

	String woTitle();
	/**
	 * WOStatusPortlet looks these up as "wo" plus the WOState name, so each WOState constant needs
	 * a method spelled exactly this way.
	 */
	String woACTIVE();
	String woQUEUED();
	String woPAUSED();
	String woBRANCHED();
	String woCOMPLETED();
	String woCANCELLED();
	String woERROR();

	String resTitle();
	String resINITIALIZING();
	String resONLINE();
	String resOFFLINE();
	String resINITIALIZATION_ERROR();
	String resHEARTBEAT_ERROR();
	String resERROR();
	String resINACTIVE();
	String resINVALID();
	String resCurrentlyUsed();
	
	String userTaskTitle();
	String queueTitle();
	
}
