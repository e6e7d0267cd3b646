package com.sysavio.workflow.plugins.directv;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Contains constants specific to DirecTV workflow and access to the "constants" resource bundle.
 */
public class DirecTVConstants {
	private static final String BUNDLE_NAME		  = "constants";
	/**
	 * Loaded during class initialisation, so if the "constants" bundle is missing, the first use
	 * of this class fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	// Material IDs
	public static final String HOUSE_MATERIAL_ID = "houseMaterialId";
	public static final String BROADCAST_MATERIAL_ID = "broadcastMaterialId";

	private DirecTVConstants() {};

	/**
	 * An unknown key throws MissingResourceException rather than returning null.
	 */
	public static String getString(String key) throws MissingResourceException {
		return RESOURCE_BUNDLE.getString(key);
	}

}
