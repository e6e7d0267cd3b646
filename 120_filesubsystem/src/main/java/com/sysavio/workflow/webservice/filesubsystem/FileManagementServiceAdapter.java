/*
 * Supplies a FileManagementService in which every operation throws UnsupportedOperationException,
 * so a subclass can override only the operations it actually performs and inherit a failing
 * default for the rest. The thrown exception is unchecked, so these defaults never raise the
 * declared FileManagementException. A caller that catches only FileManagementException will not
 * handle the failure.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import java.io.File;

/**
 * No method keeps or reads state, so a subclass needs no constructor work or call order to rely on
 * these defaults.
 */
public class FileManagementServiceAdapter implements FileManagementService
{

    /**
     * There is no false default: asking an unsupported implementation whether a file exists fails
     * rather than answering.
     */
    public boolean fileExists(String filePath)
    {
        throw new UnsupportedOperationException();

    }


    public void moveFile(String filePath, String destinationPath) throws FileManagementException
    {
        throw new UnsupportedOperationException();

    }


    public void copyFile(String filePath, String destinationPath) throws FileManagementException
    {
        throw new UnsupportedOperationException();

    }


    public void renameFile(String filePath, String newFileName) throws FileManagementException
    {
        throw new UnsupportedOperationException();

    }


    /**
     * No size is returned by default, not even zero, so callers cannot mistake an unsupported
     * implementation for an empty file.
     */
    public long getFileSize(String filePath) throws FileManagementException
    {
        throw new UnsupportedOperationException();

    }


    public void removeFile(String filePath) throws FileManagementException
    {
        throw new UnsupportedOperationException();

    }


    public long getDriveFreeSpace(String drive) throws FileManagementException
    {
        throw new UnsupportedOperationException();

    }


    public long getDriveTotalSpace(String drive) throws FileManagementException
    {
        throw new UnsupportedOperationException();

    }


    /**
     * Never returns an array, empty or otherwise, so listing a folder needs an override.
     */
    public File[] getFileList(String folderPath, boolean onlyFiles) throws FileManagementException
    {
        throw new UnsupportedOperationException();

    }


    /**
     * The deprecated FTP download has its own failing default. A subclass that overrides only
     * ftpDownloadFileOrDirectory still rejects calls made through this method.
     */
    public void ftpDownload(String sourcePath, String destinationPath, String host,
        String username, String password)
        throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public void ftpDownloadFileOrDirectory(String sourcePath, String destinationPath, String host,
                                           String username, String password)
        throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public void ftpDelete(String path, String host, String username, String password)
        throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Throws instead of returning false, so an unsupported implementation never reports a remote
     * path as a plain file.
     */
    public boolean ftpIsDirectory(String path, String host, String username, String password)
        throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public void ftpUpload(String sourcePath, String destinationPath, String host, String username,
        String password)
        throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public void archiveFiles(String sourceFiles, String destinationPath)
        throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public String computeMD5Checksum(String filePath) throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Overriding one computeMD5Checksum overload does not cover the other. Each must be overridden
     * on its own to support both the whole-file and the percentage form.
     */
    public String computeMD5Checksum(String filePath, int percentage)
        throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public String computeCRC32Checksum(String filePath) throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public void extractFile(String filePath, String destinationDirectory)
        throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public void createDirectory(String directoryPath) throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public void deleteDirectory(String directoryPath) throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    public void moveDirectory(String directoryPath, String newParentPath)
        throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }


    /**
     * The second parameter is named destinationParentpath here but fills the interface's
     * destinationPath slot; overrides bind it by position, not by name.
     */
    public void copyDirectory(String sourceDirectoryPath, String destinationParentpath,
        String mkdirsWithSuffix) throws FileManagementException
    {
        throw new UnsupportedOperationException();
    }

	/**
	 * Two ftpUploadFileOrDirectory overloads exist, one with a trailing extension argument. They
	 * are separate methods, and each keeps its own failing default.
	 */
	public void ftpUploadFileOrDirectory(String sourceFile, String destinationFile, String host, String username, String password) throws FileManagementException {
	    throw new UnsupportedOperationException();
	}

	public void ftpRenameFile(String host, String username, String password, String from, String to) throws FileManagementException  {
	    throw new UnsupportedOperationException();
		
	}

	public void ftpUploadFileOrDirectory(String sourcePath, String destinationFile, String host, String username, String password, String extension) throws FileManagementException {
	    throw new UnsupportedOperationException();
	}

	public void sftpUploadFileOrDirectory(String sourcePath,
			String destinationPath, String host, String username, String password)
			throws FileManagementException {
		throw new UnsupportedOperationException();
	}

	public void sftpDeleteFileOrDirectory(String path, String host,
			String username, String password) throws FileManagementException {
		throw new UnsupportedOperationException();
		
	}

	/**
	 * Declared to return a boxed Boolean, yet the default never reaches a return, so it produces
	 * neither a value nor null.
	 */
	public Boolean sftpCheckFileOrDirectoryExists(String filePath, String host,
			String username, String password) throws FileManagementException {
		throw new UnsupportedOperationException();
	}

}
