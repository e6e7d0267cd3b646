/*
 * Routes each FileManagementService call to one of three backends, chosen from the paths the call
 * involves: the SFTP manager, the local file manager or a cloud-storage manager. Most public
 * methods call getService with their paths and then pass the same arguments to the same method on
 * the chosen backend. A few first fill in a default argument or call a differently named backend
 * method. The class keeps no per-call state. It is an eagerly created singleton reached through
 * getInstance, and it keeps one cloud-storage backend in a static field.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FileManager implements FileManagementService {

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final FileManager instance = new FileManager();
    /**
     * The SFTP and local backends come from their own getInstance, but this one is built here, and
     * every call routed to cloud storage shares it.
     */
    private static final CloudStorageFileManager cloudStorageFileManager = new CloudStorageFileManager();

    private FileManager() {
    }

    public static FileManager getInstance() {
        return instance;
    }

    private FileManagementService getService(Collection<String>... paths) {
        List<String> list = new ArrayList<>();
        for(Collection<String> path: paths) {
            list.addAll(path);
        }
        return getService(list.toArray(new String[0]));
    }

    /**
     * The order of the checks matters. A single SFTP path is enough to choose SFTP, whatever the
     * other paths are. Failing that, the local manager is chosen only when every path is local.
     * Any other mix goes to cloud storage, so ("/in/a", a blob path) routes there. With no paths,
     * anyMatch is false and allMatch is true, so an empty call routes to the local manager.
     */
    private FileManagementService getService(final String... paths) {
        if (Arrays.stream(paths).anyMatch(this::isSftpPath)) {
            return SFTPFileManager.getInstance();
        }
        if (isAllLocalPath(paths)) {
            return LocalFileManager.getInstance();
        }
        return cloudStorageFileManager;
    }

    /**
     * Single-path queries route on that one path.
     */
    @Override
    public boolean pathExists(final String path) {
        return getService(path).pathExists(path);
    }

    @Override
    public void createFile(final String filePath, final String content)
        throws FileManagementException {
        getService(filePath).createFile(filePath, content);
    }

    @Override
    public boolean isReadable(final String path) throws FileManagementException {
        return getService(path).isReadable(path);
    }

    @Override
    public boolean isDirectory(final String path) throws FileManagementException {
        return getService(path).isDirectory(path);
    }

    @Override
    public boolean isFile(final String path) throws FileManagementException {
        return getService(path).isFile(path);
    }

    /**
     * Each entry routes on its own source and destination and is moved with a null filter. Entries
     * are handled in the map's iteration order. An exception stops the loop and leaves the entries
     * already moved where they are.
     */
    @Override
    public void batchMoveFile(final Map<String, String> srcDstMap) throws FileManagementException {
        for (Map.Entry<String, String> kv : srcDstMap.entrySet()) {
            getService(kv.getKey(), kv.getValue()).moveFileOrDirectory(kv.getKey(), kv.getValue(), null);
        }
    }

    @Override
    public List<AbstractSANFile> getFileListProperties(final String folderPath,
                                                       final boolean includeSubDir) throws FileManagementException {
        return getService(folderPath).getFileListProperties(folderPath, includeSubDir);
    }

    /**
     * Two-path operations route on the source and destination together. A local source with a
     * destination that is neither local nor SFTP therefore goes to the cloud-storage manager.
     */
    @Override
    public void moveFile(final String filePath, final String destinationPath)
        throws FileManagementException {
        getService(filePath, destinationPath).moveFile(filePath, destinationPath);
    }

    @Override
    public void copyFile(final String filePath, final String destinationPath)
        throws FileManagementException {
        getService(filePath, destinationPath).copyFile(filePath, destinationPath);
    }

    @Override
    public void renameFile(final String filePath, final String newFileName)
        throws FileManagementException {
        // Routed on filePath alone.
        getService(filePath).renameFile(filePath, newFileName);
    }

    @Override
    public void removeFile(final String filePath) throws FileManagementException {
        getService(filePath).removeFile(filePath);
    }

    @Override
    public long getFileSize(final String filePath) throws FileManagementException {
        return getService(filePath).getFileSize(filePath);
    }

    @Override
    public String getFileBase64Content(final String filePath) throws FileManagementException {
        return getService(filePath).getFileBase64Content(filePath);
    }

    /**
     * Calls the backend's getBaseFileList rather than its getFileList, so the existence and
     * directory checks run before the backend lists anything. includeSubPath is passed as
     * includeSubFolder.
     */
    @Override
    public Collection<AbstractSANFile> getFileList(final String folderPath, final ListFileType type,
        final String filter, final boolean includeSubPath, final boolean addProperties)
        throws FileManagementException {
        return getService(folderPath)
            .getBaseFileList(folderPath, type, filter, includeSubPath, addProperties);
    }

    @Override
    public long getDriveFreeSpace(final String drive) throws FileManagementException {
        return getService(drive).getDriveFreeSpace(drive);
    }

    @Override
    public long getDriveTotalSpace(final String drive) throws FileManagementException {
        return getService(drive).getDriveTotalSpace(drive);
    }

    /**
     * Routed like the other transfers, but forwards to ftpDownloadFileOrDirectory, so it behaves
     * like the method that follows.
     */
    @Override
    @Deprecated
    public void ftpDownload(final String sourcePath, final String destinationPath,
        final String host, final String username, final String password)
        throws FileManagementException {
        getService(sourcePath, destinationPath)
            .ftpDownloadFileOrDirectory(sourcePath, destinationPath, host, username, password);
    }

    @Override
    public void ftpUpload(final String sourcePath, final String destinationPath,
        final String host, final String username, final String password)
        throws FileManagementException {
        getService(sourcePath, destinationPath)
            .ftpUpload(sourcePath, destinationPath, host, username, password);
    }

    @Override
    public void ftpDownloadFileOrDirectory(final String sourcePath, final String destinationPath,
                                           final String host, final String username, final String password)
            throws FileManagementException {
        getService(sourcePath, destinationPath)
            .ftpDownloadFileOrDirectory(sourcePath, destinationPath, host, username, password);
    }

    @Override
    public void ftpUploadFileOrDirectory(final String sourcePath, final String destinationPath,
        final String host, final String username, final String password)
        throws FileManagementException {
        getService(sourcePath, destinationPath)
            .ftpUploadFileOrDirectory(sourcePath, destinationPath, host, username, password);
    }

    @Override
    public void archiveFiles(final String sourceFiles, final String destinationPath)
        throws FileManagementException {
        getService(sourceFiles, destinationPath).archiveFiles(sourceFiles, destinationPath);
    }

    @Override
    public void extractFile(final String filePath, final String destinationDirectory)
        throws FileManagementException {
        getService(filePath, destinationDirectory).extractFile(filePath, destinationDirectory);
    }

    /**
     * Delegates to the two-argument form with percent set to 100.
     */
    @Override
    public String computeMD5Checksum(final String filePath) throws FileManagementException {
        return computeMD5Checksum(filePath, 100);
    }

    @Override
    public String computeMD5Checksum(final String filePath, final int percent)
        throws FileManagementException {
        return getService(filePath).computeMD5Checksum(filePath, percent);
    }

    @Override
    public String computeCRC32Checksum(final String filePath) throws FileManagementException {
        return getService(filePath).computeCRC32Checksum(filePath);
    }

    @Override
    public void createDirectory(final String path) throws FileManagementException {
        getService(path).createDirectory(path);
    }

    @Override
    public void deleteDirectory(final String path) throws FileManagementException {
        getService(path).deleteDirectory(path);
    }

    @Override
    public void moveDirectory(final String path, final String destinationPath)
        throws FileManagementException {
        getService(path, destinationPath).moveDirectory(path, destinationPath);
    }

    /**
     * Routed on the whole list, so one SFTP path sends the entire batch to SFTP, and an empty list
     * goes to the local manager. failedPaths is passed to the backend unchanged.
     */
    @Override
    public void removeFilesAndEmptyParentDirs(List<String> paths, List<String> failedPaths,
        String safeDeleteFileFilterRegex) {
        getService(paths).removeFilesAndEmptyParentDirs(paths, failedPaths, safeDeleteFileFilterRegex);
    }

    @Override
    public void moveFileOrDirectory(final String sourcePath, final String destinationPath, String filter)
        throws FileManagementException {
        getService(sourcePath, destinationPath).moveFileOrDirectory(sourcePath, destinationPath,filter);
    }

    @Override
    public void copyDirectory(final String path, final String destinationPath, final String filter)
        throws FileManagementException {
        getService(path, destinationPath).copyDirectory(path, destinationPath, filter);
    }

    @Override
    public void copyDirectory(final String path, final String destinationPath, String filter,
        Boolean isSubFolderIncluded) throws FileManagementException {
        getService(path, destinationPath)
            .copyDirectory(path, destinationPath, filter, isSubFolderIncluded);
    }

    /**
     * Routed on the source path alone, whereas the five-argument overload also considers the
     * destination.
     */
    @Override
    public void ftpUploadFileOrDirectory(final String sourcePath, final String destinationPath,
        final String host, final String username, final String password,
        final String fileNamePattern) throws FileManagementException {
        getService(sourcePath).ftpUploadFileOrDirectory(sourcePath, destinationPath, host, username, password, fileNamePattern);
    }

    @Override
    public void createSymbolicLink(final String link, final String target)
        throws FileManagementException {
        getService(link, target).createSymbolicLink(link, target);
    }

    @Override
    public void copyDirectoryContentAsSymbolicLink(final String sourceDirectory,
        final String targetDirectory) throws FileManagementException {
        getService(sourceDirectory, targetDirectory)
            .copyDirectoryContentAsSymbolicLink(sourceDirectory, targetDirectory);
    }

    /**
     * Delegates with a null filter regex.
     */
    @Override
    public void deleteFileOrDirectoryAndEmptySubParent(final String rootPath, final String subPath)
            throws FileManagementException {
        deleteFileOrDirectoryAndEmptySubParent(rootPath, subPath, null);
    }

    /**
     * Routed on rootPath only; subPath has no effect on which backend is chosen.
     */
    @Override
    public void deleteFileOrDirectoryAndEmptySubParent(final String rootPath, final String subPath,
                                                       final String safeDeleteFileFilterRegex)
            throws FileManagementException {
        getService(rootPath)
                .deleteFileOrDirectoryAndEmptySubParent(rootPath, subPath, safeDeleteFileFilterRegex);
    }

    @Override
    public long fetchFileLastModifiedTimestamp(final String path) throws FileManagementException {
        return getService(path).fetchFileLastModifiedTimestamp(path);
    }

    /**
     * Both lists are combined for routing, so one SFTP entry in either list sends the whole call
     * to SFTP.
     */
    @Override
    public void createFoldersAndMoveFiles(final List<String> srcPaths, final List<String> distPaths)
        throws FileManagementException {
        getService(srcPaths, distPaths).createFoldersAndMoveFiles(srcPaths, distPaths);
    }

    /**
     * A backend that does not override readTar inherits the interface default, which throws
     * UnsupportedOperationException.
     */
    @Override
    public Map<String, String> readTar(String path, String fileNamePatternToRead) throws IOException {
        return getService(path).readTar(path, fileNamePatternToRead);
    }
}
