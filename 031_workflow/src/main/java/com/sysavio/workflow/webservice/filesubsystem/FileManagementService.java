package com.sysavio.workflow.webservice.filesubsystem;

import java.io.File;

/**
 * This interface defines a File Management Service that enables the following functionality.
 * Copy file.
 * Move file.
 * Rename file.
 * Remove file.
 * Check if a file exists. (boolean check of file existence.)
 * Calculate the size of a file or a folder.
 * List the contents of a folder.
 *
 */
public interface FileManagementService
{
    /**
     * Checks if the file represented by the provided path exists or not.
     * <p>
     * Note: If the provided file path represents a file however only the folder location exists then it is not considered to exist.
     *
     * @param filePath the absolute path for the file to check, never null.
     * @return true if it exists and is a file; false otherwise.
     */
    public boolean fileExists(String filePath);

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
     */
    public void moveFile(String filePath, String destinationPath) throws FileManagementException;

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
     */
    public void copyFile(String filePath, String destinationPath) throws FileManagementException;

    /**
     * Renames the existing file with the filePath to the provided new file name.
     *
     * @param filePath the absolute path for the source file, never null.
     * @param newFileName the name for the renamed file, never null and never a relative or absolute path.
     * @throws FileManagementException for any error.
     */
    public void renameFile(String filePath, String newFileName) throws FileManagementException;

    /**
     * Retrieves the size of the file specified by the provided path.
     * <p>
     * Size is an approximation in bytes calculated by the underlying file system.
     *
     * @param filePath the absolute path for the file name whose size is needed, never null.
     * @return the size of the file in bytes.
     * @throws FileManagementException for any error.
     */
    public long getFileSize(String filePath) throws FileManagementException;

    /**
     * Removes (or Deletes) the permanent file specified by the provided absolute path.
     * <p>
     * Only existing files can be removed and no empty directories or non existent files/folders.
     *
     * @param filePath the absolute path for the file to remove, never null.
     * @throws FileManagementException for any error.
     */
    public void removeFile(String filePath) throws FileManagementException;

    /**
     * Calculates the size of the folder in bytes specified by the folder path.
     * <p>
     * Size is an approximation calculated by the underlying file system.
     *
     * @param folderPath the absolute folder path whose size is needed, never null.
     * @return the size of the folder in bytes.
     * @throws FileManagementException for any error.
     */
    public long getFolderSize(String folderPath) throws FileManagementException;

    /**
     * Returns the files or the folders within the folder specified by the file path.
     *
     * @param folderPath the absolute path for the folder, never null.
     * @param filesOnly if true then only files are returned; otherwise only folders are returned.
     * @return list of entries in the specified folder, may be empty; null if the folder does not exist.
     * @throws FileManagementException for any error.
     */
    public File[] getFileList(String folderPath, boolean filesOnly) throws FileManagementException;
}
