package com.sysavio.workflow.webservice.filesubsystem;

import java.io.File;

/**
 * Provides some common methods to interact with the file system. Used by the
 * sub-systems to interact with the actual file system.
 * 
 */
public interface FileManagementService {

    /**
     * Returns whether the file at the specified path exits.
     * 
     * @param filePath
     *            path of the file.
     * @return whether the file at the specified path exits
     */
    boolean fileExists(String filePath);

    /**
     * Moves the specified file to the specified path.
     * 
     * @param filePath
     *            path of the file to move
     * @param destinationPath
     *            destination path of the file
     * @throws FileManagementException
     *             when some error occurs
     */
    void moveFile(String filePath, String destinationPath) throws FileManagementException;

    /**
     * Copies the specified file the specified path.
     * 
     * @param filePath
     *            path of the file to copy
     * @param destinationPath
     *            destination path of the file
     * @throws FileManagementException
     *             when some error occurs
     */
    void copyFile(String filePath, String destinationPath) throws FileManagementException;

    /**
     * Renames the specified file.
     * 
     * @param filePath
     *            path of the file
     * @param newFileName
     *            new Name of the file
     * @throws FileManagementException
     *             when some error occurs
     */
    void renameFile(String filePath, String newFileName) throws FileManagementException;

    /**
     * Gets the size of the specified file.
     * 
     * @param filePath
     *            path of the file
     * @throws FileManagementException
     *             when some error occurs
     */
    long getFileSize(String filePath) throws FileManagementException;

    /**
     * Removes the specified file.
     * 
     * @param filePath
     *            path of the file
     * @throws FileManagementException
     *             when some error occurs
     */
    void removeFile(String filePath) throws FileManagementException;

    /**
     * Gets the free space of the specified drive.
     * 
     * @param drive
     *            path of the drive or mount point.
     * @return free space in bytes.
     * @throws FileManagementException
     *             when some error occurs
     */
    long getDriveFreeSpace(String drive) throws FileManagementException;

    /**
     * Gets the total space of the specified drive.
     * 
     * @param drive
     *            path of the drive or mount point.
     * @return total space in bytes.
     * @throws FileManagementException
     *             when some error occurs
     */
    long getDriveTotalSpace(String drive) throws FileManagementException;

    /**
     * Gets the contents of the specified folder. If onlyFiles is true this
     * method will just return a list of files. Otherwise, it will return a list
     * of files and folders in the specified folder. The folderPath can contain
     * a wildcard. In which case, it will treat is as a regular expression.
     * 
     * @param folderPath
     *            folder to list the contents of.
     * @param onlyFiles
     *            whether to return only files or return directories too.
     * @return an array with contents of the specified folder.
     * @throws FileManagementException
     *             when some error occurs
     */
    File[] getFileList(String folderPath, boolean onlyFiles) throws FileManagementException;

    /**
     * Downloads the specified file or directory from remote destination to
     * destinationPath.
     * 
     * @param sourcePath
     *            path of the file or directory in the remote destination.
     * @param destinationPath
     *            path of the file or directory in the local file system.
     * @param host
     *            host where the server is hosted - hostname:port.
     * @param username
     *            username to login to the server.
     * @param password
     *            password to login to the server.
     * @throws FileManagementException
     *             when some error occurs
     */
    @Deprecated
    void ftpDownload(String sourcePath, String destinationPath, String host, String username,
        String password)
        throws FileManagementException;
    
    /**
     * Downloads the specified file or directory from remote destination to local file system.
     * 
     * @param hostPort - hostname:port of FTP server
     * @param username - username to login to FTP account
     * @param password - password to login to FTP account
     * @param path - file or directory from FTP server to download
     * @param destinationPath - path in local file system to save downloaded file/directory
     * @throws FileManagementException when some error occurs
     */
    void ftpDownloadFileOrDirectory(String path, String destinationPath, String hostPort,
                                    String username, String password)
        throws FileManagementException;
    
    /**
     * Deletes the specified file or directory from FTP Server.
     * 
     * @param host - hostname:port of FTP server
     * @param username - username to login to FTP account
     * @param password - password to login to FTP account
     * @param path - file or directory to delete
     * @throws FileManagementException when some error occurs
     */
    void ftpDelete(String path, String host, String username, String password)
        throws FileManagementException;

    /**
     * Returns whether the path on the FTP Server is a directory.
     * 
     * @param path path in the FTP Server.
     * @param host - hostname:port of FTP server
     * @param username - username to login to FTP account
     * @param password - password to login to FTP account
     * @return whether the path on the FTP Server is a directory.
     * @throws FileManagementException when some error occurs
     */
    boolean ftpIsDirectory(String path, String host, String username, String password)
        throws FileManagementException;

    /**
     * Uploads the specified file to the specified destination.
     * 
     * @param sourcePath
     *            name of the file to copy.
     * @param destinationPath
     *            destination URL of the file.
     * @param host
     *            host where the server is hosted.
     * @param username
     *            username to login to the media platform.
     * @param password
     *            password to login to the media platform.
     * @throws FileManagementException
     *             when some error occurs
     */
    void ftpUpload(String sourcePath, String destinationPath, String host, String username,
        String password)
        throws FileManagementException;

    /**
     * Archives the specifed source files into the destination path. The string contains a list of files separated by a new line.
     * 
     * @param sourceFiles
     *            names of the files to archive.
     * @param destinationPath
     *            destination path of the file.
     * @throws FileManagementException
     *             when some error occurs
     */
    void archiveFiles(String sourceFiles, String destinationPath) throws FileManagementException;

    /**
     * Computes the MD5 checksum of the specified file.
     * 
     * @param filePath path of the file.
     * @return the computed md5 checksum.
     * @throws FileManagementException
     *             when some error occurs
     */
    String computeMD5Checksum(String filePath) throws FileManagementException;

    /**
     * Computes the MD5 checksum of the specified file.
     * 
     * @param filePath path of the file.
     * @param percentage percentage of the total file to compute md5 checksum for.
     * @return the computed md5 checksum.
     * @throws FileManagementException
     *             when some error occurs
     */
    String computeMD5Checksum(String filePath, int percentage) throws FileManagementException;

    /**
     * Computes the CRC32 checksum of the specified file.
     * 
     * @param filePath path of the file.
     * @return the computed crc32 checksum.
     * @throws FileManagementException
     *             when some error occurs
     */
    String computeCRC32Checksum(String filePath) throws FileManagementException;

    /**
     * Extracts the specified archive file to the destination directory.
     * 
     * @param filePath path of the file.
     * @param destinationDirectory destination directory to extract to.
     * @throws FileManagementException
     *             when some error occurs
     */
    void extractFile(String filePath, String destinationDirectory) throws FileManagementException;
    
    /**
     * Create a directory at the specified path on the system.
     * 
     * @param directoryPath path of directory to create.
     * @throws FileManagementException
     *             when some error occurs
     */
    void createDirectory(String directoryPath) throws FileManagementException;
    
    /**
     * Delete the directory at the specified path on the system.
     * 
     * @param directoryPath path of directory to delete.
     * @throws FileManagementException
     *             when some error occurs
     */
    void deleteDirectory(String directoryPath) throws FileManagementException;
    
    /**
     * Move directory at directoryPath to newParentPath.
     * 
     * @param directoryPath directory to move.
     * @param newParentPath the new parent of the moved directory.
     * @throws FileManagementException
     *             when some error occurs
     */
    void moveDirectory(String directoryPath, String newParentPath) throws FileManagementException;
    
    /**
     * Copy the contents of sourceDirectoryPath to destinationPath/sourceDirectoryPath 
     * on the system. 
     * 
     * Note: if destinationPath/sourceDirectoryPath exists contents of sourceDirectoryPath 
     *       will be merged with contents of destinationPath/sourceDirectoryPath.
     *       Any filename collisions will result in the file being overwritten
     * 
     * @param sourceDirectoryPath copy the contents of this directory.
     * @param destinationPath destination path.
     * @throws FileManagementException
     *             when some error occurs
     */
    void copyDirectory(String sourceDirectoryPath, String destinationPath, String mkdirsWithSuffix) throws FileManagementException;

	void ftpUploadFileOrDirectory(String sourceFile, String destinationFile,
			String host, String username, String password)
			throws FileManagementException;

	void ftpRenameFile(String host, String username, String password, String from,
			String to) throws FileManagementException;

	void ftpUploadFileOrDirectory(String sourcePath, String destinationFile,
			String host, String username, String password, String extension)
			throws FileManagementException;
	
	void sftpUploadFileOrDirectory(String sourcePath, String destinationPath,
					String host, String username, String password) throws FileManagementException;
	
	void sftpDeleteFileOrDirectory(String path, String host, String username,
			String password) throws FileManagementException;

	Boolean sftpCheckFileOrDirectoryExists(String filePath, String host,
			String username, String password) throws FileManagementException;

}
