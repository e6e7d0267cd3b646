/*
 * Declares the file operations the service offers on local, cloud-storage and remote FTP/SFTP
 * paths, and supplies shared default behaviour for implementations to inherit. The default methods
 * build on the abstract ones. getBaseFileList checks pathExists and isDirectory before it calls
 * getFileList, and deletePath picks FTP or SFTP deletion from the URL scheme. Each FTP default
 * opens a new FTPClientService for one operation and wraps its failure in a
 * FileManagementException whose message names the host. Every implementation shares the message
 * formats, the debug-log helper and the logger.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.mediakind.neptune.common.util.BlobContentUtility;
import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public interface FileManagementService {

    /**
     * Formatted with the folder path when a listing is requested on a path that exists but is not
     * a directory.
     */
    String FORMAT_FILE_PATH_NOT_DIRECTORY = "File path %s is not a directory.";
    String PREFIX_FILE = "File: ";
    /**
     * Takes the path first and then the operation word: ("/a/b", "moved") gives "File: /a/b is a
     * directory and cannot be moved. Operation not allowed."
     */
    String DIRECTORY_NOT_ALLOWED_FORMAT =
        PREFIX_FILE + "%s is a directory and cannot be %s. Operation not allowed.";
    /**
     * Takes the operation, the path and the error text, in that order;
     * setOperationFailedErrorMessage fills it.
     */
    String OPERATION_FAILED_ERROR_FORMAT = "Exception while %s for %s. Error: %s";
    /**
     * Interface fields are implicitly static and final, so every implementation and every default
     * method logs through this one logger.
     */
    Logger logger = new TitleWoContextLogger(Logger.getLogger(FileManagementService.class));

    boolean pathExists(String path);

    void createFile(final String filePath, final String content) throws FileManagementException;

    boolean isReadable(final String path) throws FileManagementException;

    boolean isDirectory(final String path) throws FileManagementException;

    boolean isFile(final String path) throws FileManagementException;

    void batchMoveFile(final Map<String, String> srcDstMap) throws FileManagementException;

    List<AbstractSANFile> getFileListProperties(final String folderPath,
                                                final boolean includeSubDir) throws FileManagementException;

    void moveFile(final String filePath, final String destinationPath)
        throws FileManagementException;

    void moveFileOrDirectory(final String sourcePath, final String destinationPath, String filter)
        throws FileManagementException;

    void copyFile(final String filePath, final String destinationPath)
        throws FileManagementException;

    void renameFile(final String filePath, final String newFileName)
        throws FileManagementException;

    long getFileSize(final String filePath) throws FileManagementException;

    String getFileBase64Content(final String filePath) throws FileManagementException;

    void removeFile(final String filePath) throws FileManagementException;

    long getDriveFreeSpace(final String drive) throws FileManagementException;

    long getDriveTotalSpace(final String drive) throws FileManagementException;

    /**
     * A missing folder gives an empty list and only a warning. An existing path that is not a
     * directory throws. Only a real directory reaches the implementation's getFileList.
     * FileManager routes its own getFileList here, so every backend gets these checks.
     */
    default Collection<AbstractSANFile> getBaseFileList(final String folderPath, final ListFileType type, final String filter,
        final boolean includeSubFolder, final boolean addProperties) throws FileManagementException {
        final Collection<AbstractSANFile> fileList;

        if (!pathExists(folderPath)) {
            String msg =
                "The file listing is requested for folder: " + folderPath + " which does not exist.";
            logger.warn(msg);
            return Collections.emptyList();
        }

        if (!isDirectory(folderPath)) {
            throw new FileManagementException(String.format(FORMAT_FILE_PATH_NOT_DIRECTORY, folderPath));
        }
        fileList = getFileList(folderPath, type, filter, includeSubFolder, addProperties);
        return fileList;
    }

    Collection<AbstractSANFile> getFileList(final String folderPath, final ListFileType type,
        final String filter, final boolean includeSubFolder, final boolean addProperties)
        throws FileManagementException;

    /**
     * Deprecated; it forwards its arguments unchanged to ftpDownloadFileOrDirectory.
     */
    @Deprecated
    default void ftpDownload(final String sourcePath, final String destinationPath,
        final String host, final String username, final String password)
        throws FileManagementException {
        ftpDownloadFileOrDirectory(sourcePath, destinationPath, host, username, password);
    }

    void ftpDownloadFileOrDirectory(final String sourcePath, final String destinationPath,
        final String host, final String username, final String password)
        throws FileManagementException;

    /**
     * Deletes one remote path through a new FTPClientService bound to that path. Only IOException
     * is wrapped; other exceptions pass through unchanged.
     */
    default void ftpDelete(final String path, final String host, final String username,
        final String password) throws FileManagementException {
        try {
            printDebugLog("Attempting do delete a ftp file: %s at host: %s",
                path, host);

            FTPClientService ftpService = new FTPClientService(host, path, username, password);
            ftpService.delete();

            printDebugLog("Deleted Ftp file: %s at host: %s",
                path, host);
        } catch (IOException e) {
            throw new FileManagementException(getExceptionStringForHost(host, "ftp deleting", e.getMessage()), e);
        }
    }

    /**
     * The client is bound to rootPath, and both paths go to the delete call. Unlike ftpDelete,
     * this catches every Exception, so runtime failures from the client also surface as
     * FileManagementException with the host in the message.
     */
    default void ftpDeleteFileOrDirectoryAndEmptySubParent(final String rootPath, final String subPath, final String host,
                                                           final String username, final String password)
        throws FileManagementException {
        try {
            printDebugLog("Attempting do delete a ftp file: rootPath=%s  subPath=%s at host: %s",
                rootPath, subPath, host);

            FTPClientService ftpService = new FTPClientService(host, rootPath, username, password);
            ftpService.deleteFileOrDirectoryAndEmptySubParent(rootPath, subPath);

            printDebugLog("Deleted Ftp file: rootPath=%s subPath=%s at host: %s",
                rootPath, subPath, host);
        } catch (Exception e) {
            throw new FileManagementException(getExceptionStringForHost(host, "ftp deleting", e.getMessage()), e);
        }
    }

    /**
     * Asks the remote server whether the path is a directory and logs the answer at debug level.
     * An IOException becomes a FileManagementException.
     */
    default boolean ftpIsDirectory(final String path, final String host,
        final String username, final String password) throws FileManagementException {
        try {
            printDebugLog("Attempting do check if is a directory: Ftp Path: %s at host: %s",
                path, host);

            FTPClientService ftpService = new FTPClientService(host, path, username, password);

            boolean isDirectory = ftpService.isDirectory();
            printDebugLog("Is directory: %b on Ftp path: %s at host: %s",
                isDirectory, path, host);

            return isDirectory;
        } catch (IOException e) {
            throw new FileManagementException(getExceptionStringForHost(host, "ftp checking is directory", e.getMessage()), e);
        }
    }

    void ftpUpload(final String sourcePath, final String destinationPath, final String host,
        final String username, final String password) throws FileManagementException;

    void archiveFiles(final String sourceFiles, final String destinationPath)
        throws FileManagementException;

    String computeMD5Checksum(final String filePath) throws FileManagementException;

    String computeMD5Checksum(final String filePath, final int percent)
            throws FileManagementException;

    String computeCRC32Checksum(final String filePath) throws FileManagementException;

    void extractFile(final String filePath, final String destinationDirectory)
        throws FileManagementException;

    void createDirectory(final String path) throws FileManagementException;

    void createSymbolicLink(final String link, final String target)
        throws FileManagementException;

    void deleteDirectory(final String path) throws FileManagementException;

    void deleteFileOrDirectoryAndEmptySubParent(final String rootPath, final String subPath)
        throws FileManagementException;

    void deleteFileOrDirectoryAndEmptySubParent(final String rootPath, final String subPath,
                                                final String safeDeleteFileFilterRegex)
        throws FileManagementException;

    void moveDirectory(final String path, final String destinationPath)
        throws FileManagementException;

    void removeFilesAndEmptyParentDirs(List<String> paths, List<String> failedPaths,
        String safeDeleteFileFilterRegex);

    default void deletePath(final String path, final String host,
        final String userName, final String password) throws FileManagementException {
        final String destPath = FTPUtils.getFilePathFromFtpUrl(path);

        if (logger.isDebugEnabled()) {
            // The joined text is passed as a single argument, so printDebugLog logs it verbatim
            // and does not parse it as a format.
            printDebugLog(String.join(" | ", destPath, path, host, userName));
            printDebugLog("Start deleting file %s from %s.", destPath, host);
        }
        String lowerCasePath = path.toLowerCase();
        try {
            if (lowerCasePath.startsWith("ftp://")) {
                ftpDelete(destPath, host, userName, password);
            }
            else if (lowerCasePath.startsWith("sftp://")) {
                // This branch passes the original URL rather than destPath, and null for the last
                // two arguments.
                SFTPFileManager.getInstance().sftpDeleteFileOrDirectory(path,userName, password, null, null);
            }
            else {
                throw new FileManagementException(
                        "The host and file name must be specified in the FTP path:" + path);
            }

            printDebugLog("Finished deleting file %s from %s.", destPath, host);
        } catch (Exception e) {
            // An exception with a null message cannot match the phrase, so it is rethrown.
            if(e.getMessage() == null || !e.getMessage().contains("remote file or directory is not existing")) {
                throw e;
            } else {
                logger.warn("File not exists "+path);
            }
        }

    }

    void copyDirectory(final String path, final String destinationPath, final String filter)
        throws FileManagementException;

    void copyDirectory(final String path, final String destinationPath, String filter,
        Boolean isSubFolderIncluded) throws FileManagementException;

    void copyDirectoryContentAsSymbolicLink(final String sourceDirectory,
        final String targetDirectory) throws FileManagementException;

    void ftpUploadFileOrDirectory(final String sourcePath, final String destinationPath,
        final String host, final String username, final String password)
        throws FileManagementException;

    default void ftpRenameFile(final String host, final String username, final String password,
        final String from, final String to) throws FileManagementException {
        try {
            printDebugLog("Attempting to rename a ftp file from %s to %s",
                from, to);

            // The client is bound to "/" here; the from and to paths passed to the rename call
            // pick the files.
            FTPClientService ftpService = new FTPClientService(host, "/", username, password);
            ftpService.ftpRenameFile(from, to);

            printDebugLog("rename ftp file from %s to %s",
                from, to);
        } catch (IOException e) {
            throw new FileManagementException(getExceptionStringForHost(host, "ftp rename file", e.getMessage()), e);
        }
    }

    void ftpUploadFileOrDirectory(final String sourcePath, final String destinationPath,
        final String host, final String username, final String password, final String fileNamePattern)
        throws FileManagementException;

    long fetchFileLastModifiedTimestamp(final String path) throws FileManagementException;

    void createFoldersAndMoveFiles(final List<String> srcPaths, final List<String> distPaths)
        throws FileManagementException;

    /**
     * ("h1", "ftp deleting", "timeout") gives "Exception while ftp deleting on host h1. Error:
     * timeout".
     */
    default String getExceptionStringForHost(String host, String method, String errorMsg) {
        return String
            .format("Exception while %s on host %s. Error: %s", method, host, errorMsg);
    }

    /**
     * With no arguments the text is logged as given, so a message that contains % never reaches
     * String.format, which could throw on it. When debug is off, no formatting happens at all.
     */
    default void printDebugLog(final String format, final Object... args) {
        if (logger.isDebugEnabled()) {
            if (args.length == 0) {
                logger.debug(format);
            } else {
                logger.debug(String.format(format, args));
            }
        }
    }

    /**
     * Returns the message and stores nothing. ("copying", "/x", "disk full") gives "Exception
     * while copying for /x. Error: disk full".
     */
    default String setOperationFailedErrorMessage(String operation, String path,
        String exceptionMessage) {
        return String.format(OPERATION_FAILED_ERROR_FORMAT, operation, path, exceptionMessage);
    }

    /**
     * The argument order is path then operation, which is the order DIRECTORY_NOT_ALLOWED_FORMAT
     * expects.
     */
    default String setDirNotAllowedErrorMessage(String path, String operation) {
        return String.format(DIRECTORY_NOT_ALLOWED_FORMAT, path, operation);
    }

    /**
     * Lets a caller guard an operation with one call; it throws when the path is absent and does
     * nothing otherwise.
     */
    default void checkExist(String filePath) throws FileManagementException {
        if (!pathExists(filePath)) {
            throw new FileManagementException(
                String.format("The following file paths can not be found: %s.", filePath));
        }
    }

    /**
     * True when no path is a blob. With no arguments it returns true, because allMatch on an empty
     * stream is true.
     */
    default boolean isAllLocalPath(String... paths) {
        return Arrays.stream(paths).allMatch(this::isLocalPath);
    }

    /**
     * Any path that BlobContentUtility does not recognise as a blob counts as local.
     */
    default boolean isLocalPath(String path) {
        return !BlobContentUtility.isBlob(path);
    }

    /**
     * The scheme check ignores case. A null path throws NullPointerException.
     */
    default boolean isSftpPath(String path) {
        return path.toLowerCase().startsWith("sftp://");
    }

    /**
     * An implementation that reads tar files must override this, because the default always throws
     * UnsupportedOperationException.
     */
    default Map<String, String> readTar(String path, String fileNamePatternToRead) throws IOException {
        throw new UnsupportedOperationException();
    }
}
