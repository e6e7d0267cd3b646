package com.sysavio.workflow.sanmanager;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.sanmanager.dto.SANFile;
import com.sysavio.workflow.sanmanager.dto.SANFolder;
import com.sysavio.workflow.sanmanager.entities.SANDrive;

import java.util.List;

/**
 * An interface to the SAN Management module.
 * 
 */
public interface SANManagement extends Service {

	/**
	 * Get all the SANDrives that are currently configured.
	 * 
	 * @return The list of SANDrives or null if none available.
	 */
	public List<SANDrive> getAllSANDrives();

	/**
	 * Get a SANDrive by providing its ID.
	 * 
	 * @param driveId
	 *            The SANDrive ID.
	 * @return The SANDrive if found or null
	 * @throws SANManagementException
	 */
	public SANDrive getSANDrive(long driveId) throws SANManagementException;

	/**
	 * Get a SANDrive by providing its name.
	 * 
	 * @param name
	 *            The SANDrive name.
	 * @return The SANDrive if found or null
	 * @throws SANManagementException
	 */
	public SANDrive getSANDrive(String name) throws SANManagementException;

	/**
	 * Get the number of configured SAN drives.
	 * 
	 * @return The number of configured SAN drives.
	 */
	public int getSANDriveCount();

	/**
	 * Returns a list of all the folders located under the provided folder path
	 * on the SAN.
	 * 
	 * @param folderPath
	 *            The file path of the folder that will be searched to generate
	 *            the listing of subfolders.
	 * @return The list of subfolders.
	 * @throws SANManagementException
	 *             If an error occurs generating the file listing.
	 */
	public List<SANFolder> getFolderListing(String folderPath)
			throws SANManagementException;

	/**
	 * Returns a list of all the files located under the provided folder path
	 * (excluding directories) on the SAN.
	 * 
	 * @param folderPath
	 *            The file path of the folder that will be searched to generate
	 *            the listing of files.
	 * @return The list of files.
	 * @throws SANManagementException
	 *             If an error occurs generating the file listing.
	 */
	public List<SANFile> getFileListing(String folderPath)
			throws SANManagementException;

	/**
	 * Delete the SANDrive(s) with the provided list of names.
	 * 
	 * @param names
	 *            The list of names of the SANDrive(s) to be deleted.
	 * @throws SANManagementException
	 *             If an error occurs deleting the SANDrive(s).
	 */
	public void deleteSANDrive(String[] names) throws SANManagementException;

	/**
	 * Create a new or replace an existing SANDrive.
	 * 
	 * @param sanDrive
	 *            The SANDrive to persist.
	 * @throws SANManagementException
	 *             If an error occurs creating or modifying the SANDrive.
	 */
	public void persistSANDrive(SANDrive sanDrive)
			throws SANManagementException;

	/**
	 * Find a SANDrive by providing its ID.
	 * 
	 * @param id
	 *            The ID of the SANDrive to be found.
	 * @return The SANDrive if found otherwise null.
	 * @throws SANManagementException
	 *             If an error occurs attempting to find the SANDrive.
	 */
	public SANDrive findSANDrive(long id) throws SANManagementException;

	/**
	 * Find a SANDrive by providing its name.
	 * 
	 * @param name
	 *            The name of the SANDrive to be found.
	 * @return The SANDrive if found otherwise null.
	 */
	public SANDrive findSANDriveByName(String name);
}
