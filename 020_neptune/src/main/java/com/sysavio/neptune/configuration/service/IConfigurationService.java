package com.sysavio.neptune.configuration.service;

import java.io.File;

import javax.ejb.Local;

/**
 * An interface to provide configuration services.
 */
@Local
public interface IConfigurationService {
	
	/**
	 * Retrieves an installed file.
	 * 
	 * @param filename the name of the file to be retrieved.
	 * @return The file identified by the filename.
	 */
	public File getFile(String filename);
	
	/**
	 * Retrieves an installed file.  This method provides the ability to have a default file.
	 * 
	 * @param filename the name of the file to be retrieved.
	 * @param defaultFilename If filename does not exist, attempts to retrieve this file.
	 * @return The file identified by the filename, or defaultFilename.
	 */
	public File getFile(String filename, String defaultFilename);
	
	/**
	 * Returns the installation directory.
	 * 
	 * @return The Installation Directory of the application.
	 */
	public String getInstallDirectory();

}
