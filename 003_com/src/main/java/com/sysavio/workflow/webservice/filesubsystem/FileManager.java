package com.sysavio.workflow.webservice.filesubsystem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import org.apache.commons.io.FileSystemUtils;
import org.apache.log4j.Logger;

/**
 * Single shared instance, created when the class loads. Relative paths resolve against the
 * application's working directory.
 */
public class FileManager implements FileManagementService
{
	/**
	 * Operating System specific file seperator
	 */
	private static final String					FILE_SEPERATOR	= System.getProperty("file.separator");
	private static final String					LINE_SEPERATOR	= System.getProperty("line.separator");

	/**
	 * Log4j Logger
	 */
	private static final Logger					logger			= Logger.getLogger(FileManager.class);

	/**
	 * FileManager Singleton Instance
	 */
	private static FileManager	instance								= new FileManager();

	/**
	 * Retrieve singleton instance of the FileManager
	 * 
	 * @return FileManager singleton instance
	 */
	public static FileManager getInstance()
	{
		return instance;
	}

	private FileManager()
	{	
	}

	/**
	 * Test if a file exists in the filesystem
	 * 
	 * @param filePath filePath of the File
	 * @return true if file exists
	 */
	public boolean fileExists(String filePath)
	{
		File f = new File(filePath);
		// Missing paths and directories both give false.
		return f.exists() && f.isFile();
	}
	/**
	 * Move the source File to the destination.
	 * <ol>
	 * <li> Both file paths can be a fully-qualified filePath or relative to
	 * the working directory of the application. If a folder path is specified
	 * as a destination, then the operation attempts to move the src file into
	 * the dest folder.
	 * </ol>
	 * 
	 * @param filePath source file name and path
	 * @param destinationPath destination file/folder name and path
	 * @throws FileManagementException
	 */
	public void moveFile(String filePath, String destinationPath) throws FileManagementException
	{
		logger.debug("Moving file: " + filePath + " to destination path: " + destinationPath);
		File srcFile = new File(filePath);
		File destFile = new File(destinationPath);
		if (!srcFile.exists())
		{
			throw new FileManagementException("File: " + srcFile + " not found.");
		}
		if (srcFile.isDirectory())
		{
			throw new FileManagementException("File: " + srcFile + " is a directory which cannot be moved. Operation not allowed.");
		}
		// Moving "a/x.txt" to an existing folder "b" targets "b/x.txt".
		if (destFile.isDirectory())
		{
			// If a file is not specified, then the destination folder is
			// assumed.
			destFile = new File(destinationPath + FILE_SEPERATOR + srcFile.getName());
		}
		// Whether renameTo can cross file systems or replace an existing file depends on the
		// platform. A false result is reported as an exception, and the source is left where it
		// was.
		if (!srcFile.renameTo(destFile))
		{
			throw new FileManagementException("Cannot move File: " + srcFile + " to destination: " + destFile);
		}
		logger.info("Moved File: " + srcFile.getAbsolutePath() + " to: " + destFile.getAbsolutePath());
		return;
	}

	/**
	 * Copy the source File to the destination.
	 * <ol>
	 * <li> Both file paths can be a fully-qualified filePath or relative to the
	 * working directory of the application. If a folder path is specified as a
	 * destination, then the operation attempts to copy the src file into the
	 * dest folder.
	 * <li> If the destination file exists, then the file is overwritten.
	 * </ol>
	 * 
	 * @param filePath source file name and path
	 * @param destinationPath destination file/folder name and path
	 * @throws FileManagementException
	 */
	public void copyFile(String filePath, String destinationPath) throws FileManagementException
	{	
		logger.debug("Copying file: " + filePath + " to destination path: " + destinationPath);
		File srcFile = new File(filePath);
		File destFile = new File(destinationPath);
		if (!srcFile.exists())
		{
			throw new FileManagementException("File: " + srcFile + " not found.");
		}
		if (srcFile.isDirectory())
		{
			String msg = "File: " + srcFile + " is a directory which cannot be copied. Operation not allowed.";
			throw new FileManagementException(msg);
		}
		if (destFile.isDirectory())
		{
			// If a file is not specified, then the destination folder is
			// assumed.
			destFile = new File(destinationPath + FILE_SEPERATOR + srcFile.getName());
		}
		// Checked after the folder destination is resolved, so copying "a/x.txt" into "a" is
		// rejected before any stream could truncate the source.
		if (srcFile.equals(destFile))
		{
			String msg = "Cannot copy file when the source and destination paths are the same.";
			throw new FileManagementException(msg);
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try
		{
			try
			{
				in = new FileInputStream(srcFile);
			}
			catch (FileNotFoundException ex)
			{
				String msg = "Failed to open file: " + srcFile + " for copying.";
				throw new FileManagementException(msg, ex);
			}
			try
			{
				// Opening the output stream truncates an existing destination, which is why
				// copying overwrites it.
				out = new FileOutputStream(destFile);
			}
			catch (FileNotFoundException ex)
			{
				String msg = "Cannot open destination file: " + destFile + " for copying.";
				throw new FileManagementException(msg, ex);
			}

			FileChannel inputChannel = in.getChannel();
			FileChannel outputChannel = out.getChannel();
			// Copy in chunks of at most maxCount bytes.
			long maxCount = (64 * 1024 * 1024) - (32 * 1024);
			long position = 0;
			long inputChannelSize = inputChannel.size();
			// A zero-length source skips the loop and leaves an empty destination.
			while (position < inputChannelSize)
			{
				position += inputChannel.transferTo(position, maxCount, outputChannel);
			}

		}
		catch (IOException ioe)
		{
			String msg = "Failed while copying the contents of file: " + srcFile + " to destination: " + destFile;
			throw new FileManagementException(msg, ioe);
		}
		finally
		{
			// Close failures are only logged, so they neither hide a copy error nor fail a
			// completed copy.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ioe)
				{
					logger.warn("Failed to close input stream for file: " + srcFile + " after reading the file contents.",ioe);
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ioe)
				{
					logger.warn("Failed to close output stream for file: " + destFile + " after writing the copied file contents.",ioe);
				}
			}
		}
		logger.info("Copied File: " + srcFile.getAbsolutePath() + " to: " + destFile.getAbsolutePath());
		return;
	}

	/**
	 * Rename a file with the new file name. The source filePath is entered as a
	 * string. The newFileName must be just the file name; if it contains a
	 * folder path, the operation fails. The file stays in the parent folder
	 * of the source.
	 * 
	 * @param filePath source file path and name
	 * @param newFileName new file name
	 * @throws FileManagementException
	 */
	public void renameFile(String filePath, String newFileName) throws FileManagementException
	{
		logger.debug("Renaming file: " + filePath + " with new name: " + newFileName);
		File srcFile = new File(filePath);
		if (!srcFile.exists())
		{
			throw new FileManagementException("File: " + srcFile + " not found.");
		}
		if (srcFile.isDirectory())
		{
			String msg = "File: " + srcFile + " is a directory which cannot be renamed. Operation not allowed.";
			throw new FileManagementException(msg);
		}
		if (newFileName == null)
		{
			String msg = "Target File Name: " + newFileName + " is invalid (null).";
			throw new FileManagementException(msg);
		}
		String folderPath = srcFile.getAbsoluteFile().getParent();

		String renamedFilePath = folderPath + FILE_SEPERATOR + newFileName;
		// A name such as "sub/y.txt" gives getName() "y.txt", which fails the check below.
		File targetFilePath = new File(renamedFilePath);
		// Ensure that the targetFileName doesn't have a different path and is a
		// valid file name.
		if (!targetFilePath.getName().equals(newFileName))
		{
			String msg = "Target File Name: " + newFileName + " contains a folder path and is not a valid file name.";
			throw new FileManagementException(msg);

		}
		if (!srcFile.renameTo(new File(renamedFilePath)))
		{
			String msg = "Cannot rename file: " + srcFile + ". Operation failed.";
			throw new FileManagementException(msg);
		}
		logger.info("Renamed File: " + srcFile.getAbsolutePath() + " to: " + newFileName);
		return;
	}

	/**
	 * Remove the file from the filesystem for the specified file path.
	 * 
	 * @param filePath file name and path to be deleted
	 * @throws FileManagementException
	 */
	public void removeFile(String filePath) throws FileManagementException
	{
		logger.debug("Removing file: " + filePath);
		File file = new File(filePath);
		if (!file.exists())
		{
			throw new FileManagementException("File: " + file + " not found.");
		}
		if (file.isDirectory())
		{
			throw new FileManagementException("File: " + file + " is a directory and cannot be removed. Operation not allowed.");
		}
		// delete returns false rather than throwing; that result is turned into an exception here.
		if (!file.delete())
		{
			throw new FileManagementException("Cannot delete File: " + file + ". Operation failed.");
		}
		logger.info("Removed File: " + file.getAbsolutePath());
		return;
	}

	/**
	 * Returns the size in bytes of the supplied file.
	 * 
	 * @param filePath file name and path whose size is retrieved
	 * @return Size in bytes of the file
	 * @throws FileManagementException
	 */
	public long getFileSize(String filePath) throws FileManagementException
	{
		logger.debug("Getting File Size for file: " + filePath);
		File file = new File(filePath);
		if (!file.exists())
		{
			throw new FileManagementException("File: " + file + " not found.");
		}
		if (file.isDirectory())
		{
			throw new FileManagementException("No file name specified in the path: " + file);
		}
		logger.info("Got File Size for File: " + file.getAbsolutePath());
		return file.length();
	}

	/**
	 * Return the size of the files (excluding the size of the directories)
	 * within the folder identified by folderPath.
	 * 
	 * It also measures the number of files and folders within the folder
	 * structure. It is the same as executing 'du -s -h /folderPath'
	 * 
	 * @param folderPath A path pointing to the folder whose size is to be
	 *            determined.
	 * @return size in bytes of the files within the folder structure of path
	 *         folderPath.
	 */
	public long getFolderSize(String folderPath) throws FileManagementException
	{
		logger.debug("Calculating size of Folder: " + folderPath);

		File file = new File(folderPath);
		if (!file.exists())
		{
			throw new FileManagementException("Folder: " + file + " not found.");
		}
		if (!file.isDirectory())
		{
			throw new FileManagementException("Folder: " + file + " is not a folder.");
		}
		UsageStatistics stats = new UsageStatistics();
		// endDate must be set before stats.toString runs, because toString dereferences it.
		long folderSize = getFolderSize(file, stats);
		stats.endDate = new Date();
		logger.info("Got Folder Size for Folder: " + file.getAbsolutePath() + " with Usage Statistics: " + stats.toString());
		return folderSize;
	}

	
	/**
	 * Recursively sums file lengths and updates the counters in stats. A null file contributes 0.
	 */
	private long getFolderSize(File file, UsageStatistics stats)
	{
		if (file == null) { return 0; }
		long fileSize = 0;
		if (file.isDirectory())
		{
			// The starting folder is counted too, so an empty folder gives directoryCount 1 and
			// size 0.
			stats.directoryCount++;
			// The size of the directory entry itself is not counted.
			File[] files = file.listFiles();
			// listFiles returns null for an unreadable folder, which then contributes 0.
			if (files != null)
			{
				for (File childFile : files)
				{
					fileSize += getFolderSize(childFile, stats);
				}
			}
		}
		else
		{
			stats.fileCount++;
			fileSize = file.length();
		}

		return fileSize;
	}

	/**
	 * Collects information about the long running operations on the
	 * filesystem.
	 */
	private class UsageStatistics
	{
		int	fileCount		= 0;
		int	directoryCount	= 0;
		Date	startDate		= new Date();
		Date	endDate		= null;

		@Override
		public String toString()
		{
			String display = LINE_SEPERATOR + "\tQuery Start: " + startDate.toString();
			display = display + LINE_SEPERATOR + "\tQuery End: " + endDate.toString();
			display = display + LINE_SEPERATOR + "\tDirectory Count: " + directoryCount;
			display = display + LINE_SEPERATOR + "\tFile Count: " + fileCount;
			return display;
		}
	}

	/**
	 * A missing folder is only logged. listFiles then returns null, so callers receive null
	 * instead of an exception.
	 */
	public File[] getFileList(String folderPath, final boolean filesOnly) throws FileManagementException
	{				
		File file = new File(folderPath);
		if(!file.exists() || !file.isDirectory()){
			String msg = "The file listing is requested for folder: " + folderPath + " which does not exist.";
			logger.warn( msg );
		}

		FileFilter filter = new FileFilter(){
			public boolean accept(File pathname)
			{
				return filesOnly != pathname.isDirectory();
			}			
		};
		
		return file.listFiles(filter);
	}

	public long getDriveFreeSpace(String drive) throws FileManagementException
	{
		long free = 0;
		try
		{
			// freeSpaceKb reports kilobytes, e.g. 2,048 KB becomes 2,097,152 bytes.
			free = FileSystemUtils.freeSpaceKb(drive) * 1024;
		}
		catch (IOException e)
		{
			throw new FileManagementException("Failed to get free space on drive "+ drive, e);
		}
		return free;
	}

	public long getDriveTotalSpace(String drive) throws FileManagementException
	{
		// Always throws UnsupportedOperationException, an unchecked exception outside the declared
		// FileManagementException.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * A refused connection or login, a missing remote file or a failed transfer is thrown to the
	 * caller. The password is left out of the log line.
	 */
	public void ftpDownload(String sourcePath, String destinationPath, String host, String username, String password) throws FileManagementException
	{		
		logger.debug("sourcePath= "+sourcePath+", destinationPath= "+destinationPath+", host="+host+", username= "+username);
		FTPClientWrapper ftp = new FTPClientWrapper();
		try
		{
			if(ftp.connLogin(host, username, password))
			{					
				try
				{
					if(!ftp.downloadFile(sourcePath, destinationPath))
					{
						throw new FileManagementException("Cannot download "+sourcePath+" from "+host);
					}
					logger.debug("downloading "+sourcePath+" completed");
				}
				catch (IOException ftpe)
				{
					throw new FileManagementException("Exception while ftp downloading: "+ftpe.getMessage(), ftpe);
				}
				finally
				{
					// Runs only after a successful login. Errors from logout or disconnect fall to
					// the outer catch; a failed logout still disconnects.
					try
					{
						ftp.logout();
					}
					finally
					{
						ftp.disconnect();
					}
				}
			}
			else
			{
				// Also reached when the login is rejected, not only when the connection fails.
				throw new FileManagementException("Unable to connect to "+ host);
			}
		}
		catch(IOException e)
		{
			throw new FileManagementException("Exception while connecting to ftp: "+e.getMessage(), e);
		}
	}
	
	/**
	 * Same connection handling as ftpDownload; failures are thrown to the caller.
	 */
	public void ftpUpload(String sourcePath, String destinationPath, String host, String username, String password) throws FileManagementException{
		
		logger.debug("sourcePath= "+sourcePath+", destinationPath= "+destinationPath+", host="+host+", username= "+username);
		FTPClientWrapper ftp = new FTPClientWrapper();
		try
		{
			if(ftp.connLogin(host, username, password))
			{					
				try
				{
					if(!ftp.uploadFile(sourcePath, destinationPath))
					{
						throw new FileManagementException("Cannot upload "+sourcePath+" to "+host);
					}
					logger.debug("uploading "+sourcePath+" completed");
				}
				catch (IOException ftpe)
				{
					throw new FileManagementException("Exception while ftp uploading: "+ftpe.getMessage(), ftpe);
				}
				finally
				{
					try
					{
						ftp.logout();
					}
					finally
					{
						ftp.disconnect();
					}
				}
			}
			else
			{
				throw new FileManagementException("Unable to connect to "+ host);
			}
		}
		catch(IOException e)
		{
			throw new FileManagementException("Exception while connecting to ftp: "+e.getMessage(), e);
		}
	}
}
