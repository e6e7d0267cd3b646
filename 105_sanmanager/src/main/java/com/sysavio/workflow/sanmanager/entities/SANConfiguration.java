package com.sysavio.workflow.sanmanager.entities;

import java.util.List;

/**
 * An object that will be used to read configuration information from the config
 * file for the SAN Management module.
 * 
 */
public class SANConfiguration
{
	/** The list of drives represented in the configuration. */
	List<SANDrive> drives;

	/** The URL to access the service. */
	String serviceURL = null;

	/**
	 * Gets the drives.
	 * 
	 * @return the drives
	 */
	public List<SANDrive> getDrives()
	{
		// Null until setDrives is called. The stored list itself is returned, so changes made by
		// the caller are seen by this configuration.
		return drives;
	}

	/**
	 * Sets the drives.
	 * 
	 * @param drives
	 *            the drives to set
	 */
	public void setDrives(List<SANDrive> drives)
	{
		this.drives = drives;
	}

	/**
	 * Gets the serviceURL.
	 * 
	 * @return the serviceURL
	 */
	public String getServiceURL()
	{
		return serviceURL;
	}

	/**
	 * Sets the serviceURL.
	 * 
	 * @param serviceURL
	 *            the serviceURL to set
	 */
	public void setServiceURL(String serviceURL)
	{
		// Defaults to null when no URL has been set.
		this.serviceURL = serviceURL;
	}

}
