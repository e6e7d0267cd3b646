/*
 * Implements the file-management service on top of a cloud storage client, turning each request
 * into client calls. Transfers pick their direction from the paths: a local source is uploaded, a
 * local destination is downloaded, and anything else is copied or moved inside the cloud. Before a
 * transfer, buildPathWithFileName appends the source's name when the target is a folder. Listing
 * asks the client for everything below a folder, then trims by depth on this side and infers
 * folders from file paths, collecting them in a map that later yields SANFolder entries with
 * timestamps and child counts. Optional regex strings become name filters, where a blank string
 * means no filter, and several operations such as FTP, archives, links and drive space throw
 * UnsupportedOperationException.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClientBuilder;
import com.mediakind.neptune.cloudstorage.client.FileOperationOptions;
import com.mediakind.neptune.cloudstorage.client.ICloudFile;
import com.mediakind.neptune.cloudstorage.client.ICloudFileFilter;
import com.mediakind.neptune.cloudstorage.client.ICloudStorageClient;
import com.mediakind.neptune.cloudstorage.client.exception.UnsupportedCloudOperationException;
import com.mediakind.neptune.common.util.BlobContentUtility;
import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.sanmanager.dto.SANFile;
import com.sysavio.workflow.sanmanager.dto.SANFolder;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang.StringUtils;

public class CloudStorageFileManager implements FileManagementService {

    /**
     * Every cloud-side operation goes through this one client; it is fixed at construction and
     * shared by all calls on the instance.
     */
    private final ICloudStorageClient storageClient;
    private static final String PATH_SEPARATOR = "/";
    /**
     * Matches runs of two or more slashes that do not directly follow a colon, so joinPath turns
     * "c/in//x" into "c/in/x" while the "//" after a scheme's colon survives.
     */
    private static final Pattern pattern = Pattern.compile("(?<!:)/{2,}");
    /**
     * Log prefix used when the client rejects a delete with UnsupportedCloudOperationException;
     * such paths are skipped rather than treated as failures.
     */
    private static final String IGNORE_DELETE_MSG = "Ignore the delete operation for normal http URL ";

    /**
     * Default wiring builds a composite client, while the other constructor takes a ready client
     * from the caller.
     */
    public CloudStorageFileManager() {
        storageClient = new CompositeCloudStorageClientBuilder().buildClient();
    }

    public CloudStorageFileManager(ICloudStorageClient storageClient) {
        this.storageClient = storageClient;
    }

    @Override
    public boolean pathExists(String path) {
        // isFile is tried first, so a path the client reports as an existing object never triggers
        // the directory query.
        return isFile(path) || isDirectory(path);
    }

    @Override
    public void createFile(String filePath, String content) throws FileManagementException {
        // A null body still creates the object, as an empty one.
        if (content == null) {
            content = "";
        }

        // Text is stored as UTF-8 bytes, and any IOException from the stream is wrapped in
        // FileManagementException.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            storageClient.upload(filePath, inputStream, null);
        } catch (IOException e) {
            throw new FileManagementException(e);
        }
    }

    @Override
    public boolean isReadable(String path) {
        // Readability is reduced to existence; no permission check is made.
        return pathExists(path);
    }

    @Override
    public boolean isDirectory(String path) {
        return storageClient.isDirectory(path);
    }

    @Override
    public boolean isFile(String path) {
        // Only one trailing slash is stripped, so "c/in/a.mp4/" is checked as "c/in/a.mp4".
        path = StringUtils.removeEnd(path, PATH_SEPARATOR);
        return storageClient.exists(path);
    }

    @Override
    public void batchMoveFile(Map<String, String> srcDstMap) throws FileManagementException {

        // Entries are moved one by one in the map's iteration order; an exception stops the loop,
        // and moves already done stay in place.
        for (Map.Entry<String, String> kv : srcDstMap.entrySet()) {
            moveFileOrDirectory(kv.getKey(), kv.getValue(), null);
        }
    }

    @Override
    public List<AbstractSANFile> getFileListProperties(String folderPath, boolean includeSubDir) throws FileManagementException {
        checkExist(folderPath);
        return listFiles(folderPath, ListFileType.FILE, null, includeSubDir);
    }

    @Override
    public void moveFile(String filePath, String destinationPath) throws FileManagementException {
        moveFileOrDirectory(filePath, destinationPath, null);
    }

    @Override
    public void moveFileOrDirectory(String sourcePath, String destinationPath, String filter) throws FileManagementException {
        // A local source is uploaded and then removed locally, else a local destination gets a
        // download followed by deleting the cloud source, else the move stays inside the cloud.
        // When both paths are local the upload branch wins.
        if (isLocalPath(sourcePath)) {
            upload(sourcePath, destinationPath, true, filter);
        } else if (isLocalPath(destinationPath)) {
            download(sourcePath, destinationPath, true, filter);
        } else {
            move(sourcePath, destinationPath, filter);
        }
    }

    @Override
    public void copyFile(String filePath, String destinationPath) throws FileManagementException {
        // Same dispatch as moveFileOrDirectory, but the source is kept, and a cloud-to-cloud copy
        // includes subfolders.
        if (isLocalPath(filePath)) {
            upload(filePath, destinationPath, false, null);
        } else if (isLocalPath(destinationPath)) {
            download(filePath, destinationPath, false, null);
        } else {
            copy(filePath, destinationPath, null, true);
        }
    }

    @Override
    public void renameFile(String filePath, String newFileName) throws FileManagementException {

        if (!pathExists(filePath)) {
            throw new FileManagementException("file not found: " + filePath);
        }

        // Keeps everything up to and including the last slash and appends the new name:
        // "c/in/a.mp4" with "b.mp4" becomes "c/in/b.mp4". A path with no slash yields just the new
        // name, because lastIndexOf returns -1 and the prefix is empty.
        String newFilePath = filePath.substring(0, filePath.lastIndexOf(PATH_SEPARATOR) + 1) + newFileName;

        storageClient.move(filePath, newFilePath);
    }

    @Override
    public long getFileSize(String filePath) {
        return Long.valueOf(storageClient.getSize(filePath));
    }

    @Override
    public String getFileBase64Content(String filePath) throws FileManagementException {

        // Directories are refused before any download stream is opened.
        if (isDirectory(filePath)) {
            throw new FileManagementException(setDirNotAllowedErrorMessage(filePath, "encoded to base64 content"));
        }

        // The whole object is read into memory before encoding, so memory use grows with file
        // size, and the Base64 text is about a third larger than the bytes.
        try (InputStream inputStream = storageClient.download(filePath)) {
            return Base64.getEncoder().encodeToString(IOUtils.toByteArray(inputStream));
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("get base64 encoded content", filePath, e.getMessage()), e);
        }
    }

    @Override
    public void removeFile(String filePath) throws FileManagementException {

        // Directories are refused first; a path that still ends with a slash after that check is
        // then dropped without any delete call.
        if (isDirectory(filePath)) {
            throw new FileManagementException("File: " + filePath + " is a directory and cannot be removed. Operation not allowed.");
        }

        if (filePath.endsWith(PATH_SEPARATOR)) {
            return;
        }

        // A client that cannot delete this kind of path raises UnsupportedCloudOperationException,
        // which is only logged, so the method returns normally.
        try {
            storageClient.delete(filePath);
        } catch (UnsupportedCloudOperationException e) {
            logger.warn(IGNORE_DELETE_MSG + filePath);
        }
    }

    @Override
    public long getDriveFreeSpace(String drive) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getDriveTotalSpace(String drive) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<AbstractSANFile> getFileList(String folderPath, ListFileType paramType, String filter, boolean includeSubFolder, boolean addProperties) throws FileManagementException {
        // Delegates straight to listFiles, which returns an empty list when folderPath isn't a
        // directory.
        return listFiles(folderPath, paramType, filter, includeSubFolder);
    }

    @Override
    public void ftpDownloadFileOrDirectory(String sourcePath, String destinationPath, String host, String username, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ftpUpload(String sourcePath, String destinationPath, String host, String username, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void archiveFiles(String sourceFiles, String destinationPath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String computeMD5Checksum(String filePath) throws FileManagementException {
        // The single-argument form asks the client for a checksum with percent set to 100.
        return computeMD5Checksum(filePath, 100);
    }

    @Override
    public String computeMD5Checksum(String filePath, int percent) throws FileManagementException {
        return storageClient.getMD5Checksum(filePath, percent);
    }

    @Override
    public String computeCRC32Checksum(String filePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void extractFile(String filePath, String destinationDirectory) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createDirectory(String path) throws FileManagementException {

        // Only a clash with an existing object at the path is an error.
        if (isFile(path)) {
            throw new FileManagementException("File path: " + path + " exists and is not a directory.");
        }

        // Nothing is created here.
    }

    @Override
    public void createSymbolicLink(String link, String target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteDirectory(String path) throws FileManagementException {
        // The path goes to the client's delete with no options, so no name filter narrows what is
        // removed.
        storageClient.delete(path);
    }

    @Override
    public void deleteFileOrDirectoryAndEmptySubParent(String rootPath, String subPath) throws FileManagementException {
        deleteFileOrDirectoryAndEmptySubParent(rootPath, subPath, null);
    }

    @Override
    public void deleteFileOrDirectoryAndEmptySubParent(String rootPath, String subPath, String safeDeleteFileFilterRegex) throws FileManagementException {

        // rootPath only has to exist, as a file or as a directory.
        if (!pathExists(rootPath)) {
            throw new FileManagementException(String.format("File path %s is not a directory.", "rootPath=" + rootPath));
        }

        // joinPath collapses doubled slashes, so rootPath "c/in/" with subPath "/x/a.mp4" gives
        // "c/in/x/a.mp4".
        String fullPath = joinPath(rootPath, subPath);
        storageClient.delete(fullPath);
        String parentPath;
        // The parent is found after dropping one trailing slash: "c/in/x/a.mp4" leads to "c/in/x",
        // and "c/in/x/" leads to "c/in".
        if (fullPath.endsWith(PATH_SEPARATOR)) {
            String trimmedPath = fullPath.substring(0, fullPath.length() - 1);
            parentPath = trimmedPath.substring(0, trimmedPath.lastIndexOf(PATH_SEPARATOR));
        } else {
            parentPath = fullPath.substring(0, fullPath.lastIndexOf(PATH_SEPARATOR));
        }

        // Without a regex the parent is left alone; with one, the client deletes below the parent
        // using that name filter with subfolders included.
        ICloudFileFilter filter = buildCloudFileFilter(safeDeleteFileFilterRegex);
        if (filter != null) {
            storageClient.delete(parentPath, buildOption(filter));
        }
    }

    @Override
    public void moveDirectory(String path, String destinationPath) throws FileManagementException {
        moveFileOrDirectory(path, destinationPath, null);
    }

    @Override
    public void removeFilesAndEmptyParentDirs(List<String> paths, List<String> failedPaths, String safeDeleteFileFilterRegex) {

        // Each path is handled on its own, so one failure doesn't stop the rest; failedPaths must
        // be a mutable list owned by the caller.
        for (String path : paths) {
            try {
                storageClient.delete(path);
                // Parent cleanup runs only for a non-blank regex, after the path itself is
                // deleted. Since path is reassigned here, a later failure records it without its
                // trailing slash, and a path with no slash fails in substring and lands in
                // failedPaths even though its own delete already ran.
                if (StringUtils.isNotBlank(safeDeleteFileFilterRegex)) {
                    path = StringUtils.removeEnd(path, PATH_SEPARATOR);
                    String parent = path.substring(0, path.lastIndexOf(PATH_SEPARATOR));
                    storageClient.delete(parent, buildOption(buildCloudFileFilter(safeDeleteFileFilterRegex)));
                }
            } catch (UnsupportedCloudOperationException e) {
                logger.warn(IGNORE_DELETE_MSG + path);
            } catch (Exception e) {
                failedPaths.add(path);
            }
        }
    }

    @Override
    public void copyDirectory(String path, String destinationPath, String filter) throws FileManagementException {
        // Local transfers keep the source, and the cloud copy includes subfolders in this
        // overload.
        if (isLocalPath(path)) {
            upload(path, destinationPath, false, filter);
        } else if (isLocalPath(destinationPath)) {
            download(path, destinationPath, false, filter);
        } else {
            copy(path, destinationPath, filter, true);
        }
    }

    @Override
    public void copyDirectory(String path, String destinationPath, String filter, Boolean isSubFolderIncluded) throws FileManagementException {
        // Only the cloud-to-cloud branch passes isSubFolderIncluded on; uploads and downloads
        // build their own options with subfolders included.
        if (isLocalPath(path)) {
            upload(path, destinationPath, false, filter);
        } else if (isLocalPath(destinationPath)) {
            download(path, destinationPath, false, filter);
        } else {
            copy(path, destinationPath, filter, isSubFolderIncluded);
        }
    }

    @Override
    public void copyDirectoryContentAsSymbolicLink(String path, String destinationPath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ftpUploadFileOrDirectory(String sourcePath, String destinationPath, String host, String username, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ftpUploadFileOrDirectory(String sourcePath, String destinationPath, String host, String username, String password, String fileNamePattern) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long fetchFileLastModifiedTimestamp(String path) throws FileManagementException {

        if (isDirectory(path)) {
            throw new FileManagementException("not supports to get folder's last modified");
        }

        // The client's value is parsed as a long, so a non-numeric value surfaces as
        // NumberFormatException.
        return Long.parseLong(storageClient.getLastModifiedTime(path));
    }

    @Override
    public void createFoldersAndMoveFiles(List<String> srcPaths, List<String> distPaths) throws FileManagementException {

        // Pairs are matched by index, so distPaths needs at least as many entries as srcPaths; no
        // folder is created beforehand, and each pair just goes through moveFileOrDirectory.
        for (int i = 0; i < srcPaths.size(); ++i) {
            moveFileOrDirectory(srcPaths.get(i), distPaths.get(i), null);
        }
    }

    /**
     * Builds the listing from one recursive client query and then applies the depth rule and the
     * file or folder choice on this side.
     */
    private List<AbstractSANFile> listFiles(String folderPath, ListFileType listFileType, String filterRegex, boolean includeSubFolder) {

        if (!isDirectory(folderPath)) {
            return Collections.emptyList();
        }

        FileOperationOptions options = new FileOperationOptions();
        // The client is asked for everything below folderPath; includeSubFolder is applied
        // afterwards, by slash counting and in extractSubDirectory.
        options.setIncludeSubFolder(true);
        options.setCloudFileFilter(buildCloudFileFilter(filterRegex));
        List<ICloudFile> cloudFiles = storageClient.list(folderPath, options);
        // The trailing slash is added after the query, and the depth check and the index
        // arithmetic in extractSubDirectory and addDirectories rely on it.
        if (!folderPath.endsWith(PATH_SEPARATOR)) {
            folderPath += PATH_SEPARATOR;
        }

        List<AbstractSANFile> list = new ArrayList<>(cloudFiles.size());
        Map<String, Long> directories = new HashMap<>();

        for (ICloudFile iCloudFile : cloudFiles) {
            // Each returned path is passed through decodeUrl before it is compared or stored.
            String filePath = storageClient.decodeUrl(iCloudFile.getFilePath());
            // lastModified and size are read as strings from the property map and parsed; a
            // missing key gives null, and parseLong then throws NumberFormatException.
            long lastModified = Long.parseLong((String) iCloudFile.getFileProperties().get("lastModified"));
            // Folders are gathered unless only files were asked for; extractSubDirectory itself
            // does nothing in the recursive case.
            if (listFileType != ListFileType.FILE) {
                extractSubDirectory(directories, filePath, folderPath, lastModified, includeSubFolder);
            }

            // A file is listed when folders-only wasn't requested and either recursion is on or it
            // sits directly in folderPath: "c/in/" and "c/in/a.mp4" both hold two slashes, while
            // "c/in/x/a.mp4" holds three and is skipped.
            if (listFileType != ListFileType.FOLDER && (includeSubFolder || StringUtils.countMatches(filePath, PATH_SEPARATOR) == StringUtils.countMatches(folderPath, PATH_SEPARATOR))) {
                SANFile sanFile = new SANFile();
                sanFile.setName(iCloudFile.getFileName());
                sanFile.setAbsolutePath(filePath);
                sanFile.setLength(Long.parseLong((String) iCloudFile.getFileProperties().get("size")));
                sanFile.setLastModified(lastModified);
                list.add(sanFile);
            }
        }

        // Folders come after all files in the returned list.
        list.addAll(addDirectories(folderPath, listFileType, includeSubFolder, directories));
        return list;
    }

    /**
     * In the non-recursive case, this records the immediate child folder of folderPath that
     * contains the file, and the folder below it that holds the file, if any. For folderPath
     * "c/in/" and file "c/in/x/y/a.mp4", the next slash after index 4 is at 6, giving "c/in/x",
     * and the one after that gives "c/in/x/y", which counts as a child folder of "c/in/x". Files
     * directly in folderPath add nothing.
     */
    private void extractSubDirectory(Map<String, Long> directories, String filePath, String folderPath, long lastModified, boolean includeSubFolder) {

        if (includeSubFolder) {
            return;
        }

        int folderLastIndex = folderPath.lastIndexOf(PATH_SEPARATOR);
        int fileLastIndex = filePath.lastIndexOf(PATH_SEPARATOR);
        if (fileLastIndex > folderLastIndex) {
            int nextIndex = filePath.indexOf(PATH_SEPARATOR, folderLastIndex + 1);
            String subfolder = filePath.substring(0, nextIndex);
            // The immediate child keeps the newest timestamp of any file beneath it, at any depth.
            if (directories.get(subfolder) == null || directories.get(subfolder).compareTo(lastModified) < 0) {
                directories.put(subfolder, lastModified);
            }
            // The grandchild keeps the timestamp of the first file seen under it; it is recorded
            // so getChildFolderCount can count it.
            int childIndex = filePath.indexOf(PATH_SEPARATOR, nextIndex + 1);
            if (childIndex > 0) {
                directories.putIfAbsent(filePath.substring(0, childIndex), lastModified);
            }
        }
    }

    private List<AbstractSANFile> addDirectories(String folderPath, ListFileType listFileType, boolean includeSubFolder, Map<String, Long> directories) {
        List<AbstractSANFile> list = new ArrayList<>();
        if (listFileType != ListFileType.FILE && !includeSubFolder) {
            for (Map.Entry<String, Long> directory : directories.entrySet()) {
                // Folders below the immediate ones are kept only to count child folders.
                if (directory.getKey().lastIndexOf(PATH_SEPARATOR) >= folderPath.length()) {
                    continue;
                }
                // FilenameUtils.getName takes the part after the last separator, so "c/in/x" is
                // named "x".
                String dirName = FilenameUtils.getName(directory.getKey());
                // Finds the newest timestamp among recorded entries under this folder; the added
                // slash makes "c/in/x" match "c/in/x/y" but not "c/in/xy".
                Optional<Long> lastModify = directories.entrySet().stream()
                        .filter(e -> !e.getKey().equals(directory.getKey()) && e.getKey().startsWith(directory.getKey() + PATH_SEPARATOR))
                        .map(Map.Entry::getValue)
                        .max(Comparator.comparing(Long::longValue));

                SANFolder sanFolder = new SANFolder();
                sanFolder.setName(dirName);
                sanFolder.setAbsolutePath(directory.getKey());
                // The folder shows the later of its own recorded time and that of its recorded
                // subfolders.
                if (lastModify.isPresent() && lastModify.get().longValue() > directory.getValue().longValue()) {
                    sanFolder.setLastModified(lastModify.get().longValue());
                } else {
                    sanFolder.setLastModified(directory.getValue().longValue());
                }

                sanFolder.setChildFolderCount(getChildFolderCount(directories, directory.getKey()));
                list.add(sanFolder);
            }
        }
        return list;
    }

    private int getChildFolderCount(Map<String, Long> directories, String directory) {
        int i = 0;
        for (String name : directories.keySet()) {
            // An entry counts when cutting it at its last slash leaves exactly this folder:
            // "c/in/x/y" counts for "c/in/x", while "c/in/x" itself is excluded by the equality
            // check.
            if (!name.equals(directory) && name.substring(0, name.lastIndexOf(PATH_SEPARATOR)).equals(directory)) {
                i++;
            }
        }
        return i;
    }

    private ICloudFileFilter buildCloudFileFilter(String regex) {
        // A blank or null regex means no filter, and that null is what later goes into the
        // options.
        return StringUtils.isBlank(regex) ? null : new RegexCloudFileNameFilter(regex);
    }

    private IOFileFilter buildLocalFileFilter(String regex) {
        // RegexFileFilter from Commons IO matches the regex against each file's name.
        return StringUtils.isBlank(regex) ? null : new RegexFileFilter(regex);
    }

    /**
     * The two single-filter overloads include subfolders. Java picks an overload by the argument's
     * declared type, so a null IOFileFilter still lands in the local slot and a null
     * ICloudFileFilter in the cloud one.
     */
    private FileOperationOptions buildOption(FileFilter filter) {
        return buildOption(true, filter, null);
    }

    private FileOperationOptions buildOption(ICloudFileFilter filter) {
        return buildOption(true, null, filter);
    }

    private FileOperationOptions buildOption(boolean includeSubFolder, FileFilter fileFilter, ICloudFileFilter cloudFileFilter) {
        FileOperationOptions options = new FileOperationOptions();
        options.setIncludeSubFolder(includeSubFolder);
        options.setCloudFileFilter(cloudFileFilter);
        options.setLocalFileFilter(fileFilter);
        return options;
    }

    private void copy(String src, String dest, String filter, Boolean isSubFolderIncluded) {
        // dest gets the source name appended when it names a folder, as traced in
        // buildPathWithFileName.
        dest = buildPathWithFileName(src, dest);
        storageClient.copy(src, dest, buildOption(isSubFolderIncluded, null, buildCloudFileFilter(filter)));
    }

    private void move(String src, String dest, String filter) {
        dest = buildPathWithFileName(src, dest);
        storageClient.move(src, dest, buildOption(buildCloudFileFilter(filter)));
    }

    private void download(String src, String dest, boolean deleteSrc, String filter) {
        dest = buildPathWithFileName(src, dest);
        storageClient.download(src, dest, buildOption(buildCloudFileFilter(filter)));
        // With deleteSrc, the cloud source is deleted after the download returns, using options
        // built from the same regex.
        if (deleteSrc) {
            storageClient.delete(src, buildOption(buildCloudFileFilter(filter)));
        }
    }

    private void upload(String src, String dest, boolean deleteSrc, String filter) throws FileManagementException {

        File srcFile;
        try {
            srcFile = new File(src);
            // A single local file may get its name appended to dest and is removed with
            // deleteIfExists after upload; a directory, or any path that isn't a regular file, is
            // uploaded with dest unchanged.
            if (Files.isRegularFile(srcFile.toPath())) {
                dest = buildPathWithFileName(src, dest);
                // The client's upload takes the destination first and the local source second.
                storageClient.upload(dest, src, buildOption(buildLocalFileFilter(filter)));
                if (deleteSrc) {
                    Files.deleteIfExists(srcFile.toPath());
                }
            } else {
                IOFileFilter localFileFilter = buildLocalFileFilter(filter);
                storageClient.upload(dest, src, buildOption(localFileFilter));
                if (deleteSrc) {
                    deleteLocalFiles(srcFile, localFileFilter);
                }
            }
        } catch (IOException e) {
            throw new FileManagementException(e);
        }
    }

    private void deleteLocalFiles(File srcFile, IOFileFilter localFileFilter) throws IOException {
        // Without a filter the source directory is removed entirely, itself included. With one,
        // only matching files are deleted, and because the directory filter is null
        // FileUtils.listFiles does not descend into subdirectories, so folders and nested files
        // stay.
        if (localFileFilter == null) {
            FileUtils.deleteDirectory(srcFile);
        } else {
            FileUtils.listFiles(srcFile, localFileFilter, null).forEach(it -> {
                try {
                    FileUtils.forceDelete(it);
                } catch (IOException e) {
                    // A file that can't be deleted is logged and the remaining files are still
                    // processed.
                    logger.error("delete file " + it.getAbsolutePath(), e);
                }
            });
        }
    }

    /**
     * Works out the full target path. Cloud "c/in/a.mp4" to "c/out/" gives "c/out/a.mp4", and to
     * an existing folder "c/out" also gives "c/out/a.mp4"; to "c/new.mp4", which isn't a folder,
     * dest is kept as the new name.
     */
    String buildPathWithFileName(String srcPath, String destPath) {
        String fileName = getFileName(srcPath);

        if (StringUtils.isBlank(fileName)) {
            return destPath;
        }

        if (isLocalPath(destPath)) {
            Path path = Paths.get(destPath);
            // A local dest only gets the name when it already exists as a directory.
            if (Files.isDirectory(path)) {
                destPath = Paths.get(destPath, fileName).toFile().getAbsolutePath();
            }
        } else if (destPath.endsWith(PATH_SEPARATOR)) {
            destPath = destPath + fileName;
        } else if (isDirectory(destPath)) {
            destPath = destPath + PATH_SEPARATOR + fileName;
        }
        return destPath;
    }

    /**
     * Returns null for a local directory or for a cloud path that doesn't exist, which leaves dest
     * unchanged. A cloud folder "c/in" gives "in", but "c/in/" gives an empty name, so copying
     * "c/in" to "c/out/" targets "c/out/in" while "c/in/" targets "c/out/" itself.
     */
    private String getFileName(String srcPath) {
        String fileName = null;
        if (isLocalPath(srcPath)) {
            if (!Files.isDirectory(Paths.get(srcPath))) {
                // Local names are cut at File.separator, the platform's own separator.
                fileName = srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
            }
        } else if (pathExists(srcPath)) {
            fileName = srcPath.substring(srcPath.lastIndexOf(PATH_SEPARATOR) + 1);
        }
        return fileName;
    }

    /**
     * When isBlob accepts root, parts are joined with "/", otherwise with File.separator; a
     * separator is added after root only if missing. With no subPath the result is root with a
     * trailing separator.
     */
    String joinPath(String root, String... subPath) {
        if (BlobContentUtility.isBlob(root)) {
            if (!root.endsWith(PATH_SEPARATOR)) {
                root = root + PATH_SEPARATOR;
            }
            root = root + String.join(PATH_SEPARATOR, subPath);
        } else {
            if (!root.endsWith(File.separator)) {
                root = root + File.separator;
            }
            root = root + String.join(File.separator, subPath);
        }

        // Only forward-slash runs are collapsed, and not those right after a colon, so "c/in/"
        // joined with "/x" becomes "c/in/x" while a scheme's "://" is kept; backslashes are left
        // as they are.
        return pattern.matcher(root).replaceAll(PATH_SEPARATOR);
    }
}
