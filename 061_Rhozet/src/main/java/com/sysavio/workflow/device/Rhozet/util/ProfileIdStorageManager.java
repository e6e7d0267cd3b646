package com.sysavio.workflow.device.Rhozet.util;

import com.ericsson.cms.prepack.common.DetectableProperties;

import org.apache.log4j.Logger;

/**
 * This class stores the profileID properties in resources/profileId.properties.
 * When a getProfileID call is made, it will parse this file to check the profile name exists. It will return the
 * the profileId or if the system has never seen that profile it will return the defaultProfileId.
 */
public final class ProfileIdStorageManager
{
	private static final Logger logger = Logger.getLogger(ProfileIdStorageManager.class);

	private static final String RESOURCE_PATH = "/resources/profileId.properties";
	private static ProfileIdStorageManager INSTANCE = null;

	/**
	 * Static, but assigned in the constructor; getInstance makes sure the constructor runs only
	 * once.
	 */
	private static DetectableProperties config;

	private final static String defaultProfileIdName = "defaultProfileId";

	private ProfileIdStorageManager()
	{
		// The resource must resolve to a file path, because the path string is passed on.
		config = new DetectableProperties(getClass().getResource(RESOURCE_PATH).getFile());
	}

	public synchronized static ProfileIdStorageManager getInstance()
	{

		if (INSTANCE == null)
		{
			INSTANCE = new ProfileIdStorageManager();
		}
		return INSTANCE;
	}

	public void setProfileId(String name, String id)
	{
		this.config.setPropertyValue(name, id);
	}

	/**
	 * An unknown name falls back to the value stored under "defaultProfileId". If that key is
	 * missing too, the result can be null.
	 */
	public String getProfileId(String profileIdName)
	{
		String id = this.config.getPropertyValue(profileIdName);
		logger.info("ProfileIdStorageManager, aa=" + this.config.getPropertyValue("aa"));
		if (id == null)
		{
			return this.config.getPropertyValue(defaultProfileIdName);
		}
		else
		{
			return id;
		}
	}

}
