package com.sysavio.workflow.sanmanager;

import com.sysavio.workflow.sanmanager.config.SANConfigurationException;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.webservice.filesubsystem.entity.SANFile;
import com.sysavio.workflow.webservice.filesubsystem.entity.SANFolder;

import java.util.List;

/**
 * The SAN Manager provides information about the various SAN
 * drives that are available for the Workflow system. 
 *
 */
public interface SANManagement
{
  /**
   * Get the list of SAN Drives available for the Workflow system.
   * 
   * @return the list of SAN Drives ordered by the Drive ID.
   */
  List<SANDrive> getAllSANDrives();

  /**
   * Get information about a specific Drive by Drive ID.
   * 
   * @param driveId the ID of the Drive to fetch information for
   * @return the information available for that Drive
   * @throws SANManagementException if there's an error getting the information for the Drive
   */
  SANDrive getSANDrive(long driveId) throws SANManagementException;

  /**
   * Get the total number of SAN Drives available on the system.
   * 
   * @return the total number of SAN Drives on the system
   */
  int getSANDriveCount();

  /**
   * Initialize the SAN Manager and the available SAN drives.  Launch a
   * periodic execution command that will check the drives and update
   * their information at a regular interval.
   * 
   * @throws SANConfigurationException if there's an error initializing the SAN Manager
   */
  void initialize() throws SANConfigurationException;

  /**
   * Shuts down the SAN Drive Manager. Cancels the background
   * thread that's running the Drive updates.
   */
  void shutdown();
  
  /**
   * Returns List of SANFile items for the SAN folder path
   * provided.
   * 
   * @param sanFolderPath the path to the folder in the SAN
   * @return the list of Files present in the folder path
   * @throws SANManagementException if there's an error fetching the file list
   */
  List<SANFile> getFileListing(String sanFolderPath) throws SANManagementException;
  
  /**
   * Returns List of SANFolder items for the SAN folder path
   * provided.
   * 
   * @param sanFolderPath the path to the folder in the SAN
   * @return the list of Folders present in the folder path
   * @throws SANManagementException if there's an error fetching the folder list
   */
  List<SANFolder> getFolderListing(String sanFolderPath) throws SANManagementException;
  
}
