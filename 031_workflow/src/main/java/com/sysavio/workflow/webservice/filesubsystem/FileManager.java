package com.sysavio.workflow.webservice.filesubsystem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Provides utility operations on files and folders.
 *
 */
public class FileManager implements FileManagementService
{
    private static final String FILE_SEPERATOR = System.getProperty("file.separator");
    private static final String LINE_SEPERATOR = System.getProperty("line.separator");
    // The logger for the class.
    private static final Logger logger = Logger.getLogger(FileManager.class);
    // The singleton instance.
    private static FileManager instance = new FileManager();

    /**
     * Returns the singleton instance of the FileManager.
     *
     * @return the singleton instance, never null.
     */
    public static FileManager getInstance()
    {
        return instance;
    }

    /**
     * Constructor.
     */
    private FileManager()
    {
    }

    /**
     * Checks if the file represented by the provided path exists or not.
     * <p>
     * Note: If the provided file path represents a file however only the folder location exists then it is not considered to exist.
     *
     * @param filePath the absolute path for the file to check, never null.
     * @return true if it exists and is a file; false otherwise.
     */
    @Override
    public boolean fileExists(String filePath)
    {
       File f = new File(filePath);
       return f.exists() && f.isFile();
    }

    /**
     * Moves the existing file from the source file path to the location represented by the destination path.
     * <p>
     * If the destination path points to an existing directory then the moved file retains its name under the new directory.
     * <p>
     * If the destination path points to a file that already exists then it is replaced with the moved source file.
     *
     * @param filePath the absolute path for the file to be moved, never null.
     * @param destinationPath the absolute path representing the destination, never null.
     * @throws FileManagementException for any error.
     *
     * @see #copyFile(String, String)
     * @see #removeFile(String)
     */
    @Override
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
        if (destFile.isDirectory())
        {
            // if the destination is a directory then move the file to the directory with the same name as the source.
            destFile = new File(destinationPath + FileManager.FILE_SEPERATOR + srcFile.getName());
        }
        if (!srcFile.renameTo(destFile))
        {
            throw new FileManagementException("Cannot move File: " + srcFile + " to destination: " + destFile);
        }
        logger.info("Moved File: " + srcFile.getAbsolutePath() + " to: " + destFile.getAbsolutePath());
    }

    /**
     * Copies the existing file from the source file path to the location represented by the destination path.
     * <p>
     * If the destination path points to an existing directory then the copied file retains its name in the new directory.
     * <p>
     * If the destination path points to a file that already exists then it is replaced with the new file.
     *
     * @param filePath the absolute path for the source file, never null.
     * @param destinationPath the absolute path representing the destination file, never null.
     * @throws FileManagementException for any errors.
     *
     * @see #getChunkSize()
     * @see #moveFile(String, String)
     */
    @Override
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
            // if the destination is a directory then copy the file to the directory with the same name as the source.
            destFile = new File(destinationPath + FileManager.FILE_SEPERATOR + srcFile.getName());
        }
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
            } catch (FileNotFoundException ex)
            {
               String msg = "Failed to open file: " + srcFile + " for copying.";
               throw new FileManagementException(msg, ex);
            }
            try
            {
               out = new FileOutputStream(destFile);
            } catch (FileNotFoundException ex)
            {
               String msg = "Cannot open destination file: " + destFile + " for copying.";
               throw new FileManagementException(msg, ex);
            }
            FileChannel inputChannel = in.getChannel();
            FileChannel outputChannel = out.getChannel();
            long maxCount = (long)(getChunkSize() * 1024);
            long inputChannelSize = inputChannel.size();
            long position = 0;
            while (position < inputChannelSize)
            {
               long from = position;
               position += inputChannel.transferTo(position, maxCount, outputChannel);
               logger.debug(from + " -> " + position);
            }
        }
        catch (IOException ioe)
        {
            String msg = "Failed while copying the contents of file: " + srcFile + " to destination: " + destFile;
            throw new FileManagementException(msg, ioe);
        }
        finally
        {
            if (in != null)
            {
               try
               {
                  in.close();
               }
               catch (IOException ioe)
               {
                  logger.warn("Failed to close input stream for file: " + srcFile + " after reading the file contents.", ioe);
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
                  logger.warn("Failed to close output stream for file: " + destFile + " after writing the copied file contents.", ioe);
               }
            }
        }
        logger.info("Copied File: " + srcFile.getAbsolutePath() + " to: " + destFile.getAbsolutePath());
    }

    /**
     * Renames the existing file with the filePath to the provided new file name.
     *
     * @param filePath the absolute path for the source file, never null.
     * @param newFileName the name for the renamed file, never null and never a relative or absolute path.
     * @throws FileManagementException for any error.
     */
    @Override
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
        String renamedFilePath = folderPath + FileManager.FILE_SEPERATOR + newFileName;
        File targetFilePath = new File(renamedFilePath);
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
    }

    /**
     * Removes (or Deletes) the permanent file specified by the provided absolute path.
     * <p>
     * Only existing files can be removed and no empty directories or non existent files/folders.
     *
     * @param filePath the absolute path for the file to remove, never null.
     * @throws FileManagementException for any error.
     */
    @Override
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
        if (!file.delete())
        {
            throw new FileManagementException("Cannot delete File: " + file + ". Operation failed.");
        }
        logger.info("Removed File: " + file.getAbsolutePath());
    }

    /**
     * Retrieves the size of the file specified by the provided path.
     * <p>
     * Size is an approximation in bytes calculated by the underlying file system.
     *
     * @param filePath the absolute path for the file name whose size is needed, never null.
     * @return the size of the file in bytes.
     * @throws FileManagementException for any error.
     */
    @Override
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
     * Calculates the size of the folder in bytes specified by the folder path.
     * <p>
     * Size is an approximation calculated by the underlying file system.
     *
     * @param folderPath the absolute folder path whose size is needed, never null.
     * @return the size of the folder in bytes.
     * @throws FileManagementException for any error.
     *
     * @see #getFolderSize(File, UsageStatistics)
     */
    @Override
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
        FileManager.UsageStatistics stats = new UsageStatistics();
        long folderSize = getFolderSize(file, stats);
        stats.endDate = new Date();
        logger.info("Got Folder Size for Folder: " + file.getAbsolutePath() + " with Usage Statistics: " + stats.toString());
        return folderSize;
    }

    /**
     * Returns the chunk size used for copying files.
     * <p>
     * It reads the chunk size from the bundle resource holder <code>file</code> or the corresponding
     * property file.
     *
     * @return the chunk size in KB used for copying files.
     */
    private int getChunkSize()
    {
        ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".file");
        int chunk = 1024;
        try
        {
            chunk = Integer.parseInt(bundle.getString("copy.chunk.kb"));
        }
        catch (NumberFormatException e)
        {
            FileManager.logger.info("Using default chunk size " + chunk + "KB");
        }
        return chunk;
    }

    /**
     * Recursively find the size and maintain the usage statistics.
     *
     * @param file the recursive file/folder currently being handled.
     * @param stats the usage statistics built during the recursion.
     * @return the size of the file or recursive folder being handled.
     */
    private long getFolderSize(File file, UsageStatistics stats)
    {
        if (file == null)
        {
            return 0;
        }
        long fileSize = 0;
        if (file.isDirectory())
        {
            stats.directoryCount++;
            File[] files = file.listFiles();
            if (files == null)
            {
                logger.warn("Cannot list contents of Folder: " + file.getAbsolutePath());
                return 0;
            }
            for (File childFile : files)
            {
                fileSize += getFolderSize(childFile, stats);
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
     * Returns the files or the folders within the folder specified by the file path.
     *
     * @param folderPath the absolute path for the folder, never null.
     * @param filesOnly if true then only files are returned; otherwise only folders are returned.
     * @return list of entries in the specified folder, may be empty; null if the folder does not exist.
     * @throws FileManagementException for any error.
     */
    @Override
    public File[] getFileList(String folderPath, boolean filesOnly) throws FileManagementException
    {
        File file = new File(folderPath);
        if (!file.exists() || !file.isDirectory())
        {
            String msg = "The file listing is requested for folder: " + folderPath + " which does not exist.";
            logger.warn(msg);
        }
        FileFilter filter = new FileFilter()
        {
            public boolean accept(File pathname)
            {
                return filesOnly != pathname.isDirectory();
            }
        };
        return file.listFiles(filter);
    }

    /**
     * Holds the usage statistics for the folder calculation.
     *
     */
    private class UsageStatistics
    {
        /** Holds the number of files examined. */
        int fileCount = 0;
        /** Holds the number of directories examined recursively. */
        int directoryCount = 0;
        /** Holds the start date for starting the processing of this instance. */
        Date startDate = new Date();
        /** Holds the end date for calculation. */
        Date endDate = null;

        /**
         * Returns the textual representation of the usage statistics.
         *
         * @return textual representation of the usage statistics.
         */
        @Override
        public String toString()
        {
            String display = LINE_SEPERATOR + "\tQuery Start: " + startDate.toString();
            display += LINE_SEPERATOR + "\tQuery End: " + endDate.toString();
            display += LINE_SEPERATOR + "\tDirectory Count: " + directoryCount;
            display += LINE_SEPERATOR + "\tFile Count: " + fileCount;
            return display;
        }
    };
}
