package com.sysavio.workflow.webservice.filesubsystem;

import java.io.File;

/**
 * File operations on the local file system, plus FTP transfers to and from a remote host.
 */
public interface FileManagementService
{
	boolean fileExists(String filePath);
	
	/**
	 * A folder given as destinationPath means the file keeps its own name inside that folder.
	 */
	void moveFile(String filePath, String destinationPath) throws FileManagementException;
	
	void copyFile(String filePath, String destinationPath) throws FileManagementException;
		
	/**
	 * newFileName must be a bare name; the file stays in its current folder.
	 */
	void renameFile(String filePath, String newFileName) throws FileManagementException;
	
	/**
	 * Sizes are in bytes. Directories are rejected, not measured.
	 */
	long getFileSize(String filePath) throws FileManagementException;
	
	/**
	 * Only files may be removed, never directories.
	 */
	void removeFile(String filePath) throws FileManagementException;
	
	/**
	 * Return the size of the files (excluding the size of the directories)
	 * within the folder identified by folderPath. It also measures the
	 * number of files and folders within the folder structure. It is the
	 * same as executing 'du -s -h /folderPath'
	 * 
	 * @param folderPath path to the folder whose size is to be determined.
	 * @return size of the files within the folder structure of path folderPath
	 * @throws FileManagementException
	 */
	long getFolderSize(String folderPath) throws FileManagementException;
	
	/**
	 * Get the size of free space on the drive given the path represented by drive
	 * @param drive drive
	 * @return the size in bytes of free space
	 * @throws FileManagementException Fail to get free space on the disk drive
	 */
	long getDriveFreeSpace(String drive) throws FileManagementException;
	
	/**
	 * Get the size of the drive represented by the current location on the drive
	 * @param drive drive
	 * @return size in bytes of the drive
	 * @throws FileManagementException Fail to get the disk drive total space
	 */
	long getDriveTotalSpace(String drive) throws FileManagementException;

	/**
	 * filesOnly true lists non-directories; false lists only directories.
	 */
	File[] getFileList(String folderPath, boolean filesOnly) throws FileManagementException;
	
	/**
	 * Download file from the ftp server to local file system.
	 * @param sourcePath source location on the ftp server
	 * @param destinationPath destination location on the local machine
	 * @param host host name of the ftp server
	 * @param username user name of the ftp server
	 * @param password password of the ftp server
	 * @throws FileManagementException the connection, login or transfer fails
	 */
	void ftpDownload(String sourcePath, String destinationPath, String host, String username, String password) throws FileManagementException;
	
	/**
	 * Upload file from the local file system to the ftp server
	 * @param sourcePath source location on the local machine
	 * @param destinationPath destination location on the ftp server
	 * @param host host name of the ftp server
	 * @param username user name of the ftp server
	 * @param password password of the ftp server
	 * @throws FileManagementException the connection, login or transfer fails
	 */
	void ftpUpload(String sourcePath, String destinationPath, String host, String username, String password) throws FileManagementException;
}
