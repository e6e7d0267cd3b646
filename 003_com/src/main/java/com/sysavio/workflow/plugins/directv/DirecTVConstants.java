package com.sysavio.workflow.plugins.directv;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The Class DirecTVConstants.
 */
public class DirecTVConstants {
	
	/** The Constant BUNDLE_NAME. */
	private static final String BUNDLE_NAME = "com.sysavio.workflow.plugins.directv.constants";

	/** The Constant RESOURCE_BUNDLE. */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	/** Name prefix of the house material id parameter. */
	public static final String HOUSE_MATERIAL_ID = "houseMaterialId";
    /** Name prefix of the broadcast material id parameter. */
    public static final String BROADCAST_MATERIAL_ID = "broadcastMaterialId";    
	
    /**
     * Gets the string.
     * 
     * @param key the key
     * 
     * @return the string
     */
    public static String getString(final String key) throws MissingResourceException {
		// Throws MissingResourceException for an unknown key. The bundle is loaded once, when the
		// class initialises.
		return RESOURCE_BUNDLE.getString(key);
	}
    
	/**
	 * Instantiates a new directv constants.
	 */
	private DirecTVConstants() {
		
	} 
}
