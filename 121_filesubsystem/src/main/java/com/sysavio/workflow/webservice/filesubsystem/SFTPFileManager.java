/*
 * Gives SFTP-backed versions of the file-management operations: each supported call turns a URL
 * string into host, remote path and credentials with SFTPUrl, builds a new SFTPClientService for
 * that one call, hands it the work and turns I/O failures into exceptions whose message names the
 * operation and path. The class declares no fields, so nothing is shared or carried between calls,
 * and no method depends on another having run first. Operations it does not serve throw
 * UnsupportedOperationException at once. A second group of sftp* methods deletes, downloads and
 * uploads; each has an overload that takes credentials as parameters and reads only host and path
 * from the URL through SFTPUtils.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.jcraft.jsch.SftpException;
import com.mediakind.neptune.common.http.exception.RequestException;
import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.ftp.SFTPUrl;
import com.sysavio.workflow.webservice.filesubsystem.util.SFTPUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Callers normally reach this through getInstance, though the implicit public constructor also
 * allows new instances; with no fields, any instance behaves the same.
 */
public class SFTPFileManager implements FileManagementService {

	/**
	 * Created eagerly during class initialization; since the class holds no state, every caller
	 * sharing this one object shares no data through it.
	 */
	private static final SFTPFileManager INSTANCE = new SFTPFileManager();

	public static SFTPFileManager getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean pathExists(String path) {
        // The whole SFTP location, including whatever credentials it carries, comes from this one
        // string; the method takes no other connection details.
        SFTPUrl sftpUrl = new SFTPUrl(path);
        try {
            // A new client is built on every call, with the parsed remote path as its second
            // constructor argument; nothing is cached, so two calls on the same host set up two
            // separate clients.
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            return sftpService.checkFileExists(sftpUrl.getFilePath());
        } catch (IOException e) {
            // pathExists declares no checked exception, so RequestException must be unchecked;
            // callers catching only FileManagementException will not catch this failure.
            throw new RequestException(setOperationFailedErrorMessage("checking path existence", path,
                    e.getMessage()), e);
        }
	}

    @Override
    public boolean isReadable(String path) throws FileManagementException {
        // Throws before any parsing or connection; every other method below whose body is only
        // this throw behaves the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDirectory(String path) throws FileManagementException {
        SFTPUrl sftpUrl = new SFTPUrl(path);
        try {
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            return sftpService.isDirectoryPath(sftpUrl.getFilePath());
        } catch (Exception e) {
            // The catch takes any Exception, not only IOException, so runtime failures from
            // building the client or from the check also come back as the unchecked
            // RequestException; the SFTPUrl parse sits outside the try and is not rewrapped.
            throw new RequestException(setOperationFailedErrorMessage("checking path existence", path,
                    e.getMessage()), e);
        }
    }

    @Override
    public boolean isFile(String path) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void batchMoveFile(Map<String, String> srcDstMap) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<AbstractSANFile> getFileListProperties(String folderPath, boolean includeSubDir)
            throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeFile(String filePath) throws FileManagementException {
        SFTPUrl sftpUrl = new SFTPUrl(filePath);
        try {
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            sftpService.removeFile(sftpUrl.getFilePath());
        } catch (IOException e) {
            // From here on, I/O failures become the checked FileManagementException, with a
            // message built from an operation label, the path string the caller gave and the
            // cause's message; the cause is kept for its stack trace.
            throw new FileManagementException(setOperationFailedErrorMessage("removing file",
                    filePath, e.getMessage()), e);
        }
    }

    @Override
    public long getFileSize(String filePath) throws FileManagementException {
        SFTPUrl sftpUrl = new SFTPUrl(filePath);
        try {
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            // The size is returned exactly as the client reports it; no conversion or caching
            // happens here.
            return sftpService.getFileSize(sftpUrl.getFilePath());
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("getting file size",
                    filePath, e.getMessage()), e);
        }
    }

    @Override
    public String getFileBase64Content(String filePath) throws FileManagementException {
        SFTPUrl sftpUrl = new SFTPUrl(filePath);
        try {
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            // The Base64 text comes back from the client unchanged; this method only routes the
            // parsed path and wraps I/O failures.
            return sftpService.getFileBase64Content(sftpUrl.getFilePath());
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("getting base64 encoded content",
                    filePath, e.getMessage()), e);
        }
    }

    @Override
    public void moveFile(String filePath, String destinationPath) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveFileOrDirectory(String sourcePath, String destinationPath, String filter) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyFile(String filePath, String destinationPath) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renameFile(String filePath, String newFileName) throws FileManagementException {
        SFTPUrl sftpUrl = new SFTPUrl(filePath);
        try {
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            // Only the source is a URL; newFileName is passed on unparsed, so it never brings a
            // host or credentials of its own.
            sftpService.renameFile(sftpUrl.getFilePath(), newFileName);
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("renaming file",
                    filePath, e.getMessage()), e);
        }
    }

    @Override
    public long getDriveFreeSpace(String drive) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getDriveTotalSpace(String drive) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<AbstractSANFile> getFileList(String folderPath, ListFileType type, String filter,
                                                   boolean includeSubFolder, boolean addProperties) throws FileManagementException {
        SFTPUrl sftpUrl = new SFTPUrl(folderPath);
        try {
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            // Both the base path and the file path of the URL go to the client, and note the
            // argument order differs from this method's parameters: filter comes before type here.
            return sftpService.getFileList(sftpUrl.getBasePath(), sftpUrl.getFilePath(), filter, type,
                    includeSubFolder, addProperties);
        } catch (IOException | SftpException e) {
            // SftpException must be declared by something inside the try for this multi-catch to
            // compile; both it and IOException end up as FileManagementException.
            throw new FileManagementException(setOperationFailedErrorMessage("get file list",
                    folderPath, e.getMessage()), e);
        }
    }

    @Override
    public void ftpDownloadFileOrDirectory(String sourcePath, String destinationPath, String host, String username, String password) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ftpUpload(String sourcePath, String destinationPath, String host, String username, String password) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void archiveFiles(String sourceFiles, String destinationPath) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String computeMD5Checksum(String filePath) throws FileManagementException {
        // Delegates with percent set to 100, so computeMD5Checksum(p) behaves exactly as
        // computeMD5Checksum(p, 100).
        return computeMD5Checksum(filePath, 100);
    }

    @Override
    public String computeMD5Checksum(String filePath, int percent) throws FileManagementException {
        SFTPUrl sftpUrl = new SFTPUrl(filePath);
        try {
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            // percent is passed on with no range check at this level.
            return sftpService.computeMD5Checksum(sftpUrl.getFilePath(), percent);
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("calculating MD5 checksum",
                    filePath, e.getMessage()), e);
        }
    }

    @Override
    public String computeCRC32Checksum(String filePath) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void extractFile(String filePath, String destinationDirectory) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createDirectory(String path) throws FileManagementException {
        SFTPUrl sftpUrl = new SFTPUrl(path);
        try {
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            // Only IOException is wrapped; an unchecked exception from the parse or the client
            // propagates as is.
            sftpService.createDirectory(sftpUrl.getFilePath());
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("creating directory",
                    path, e.getMessage()), e);
        }
    }

    @Override
    public void createSymbolicLink(String link, String target) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteDirectory(String path) throws FileManagementException {
        SFTPUrl sftpUrl = new SFTPUrl(path);
        try {
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            // Unlike sftpDeleteFileOrDirectory below, the remote path is passed explicitly to the
            // delete call as well as to the constructor.
            sftpService.deleteDir(sftpUrl.getFilePath());
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("deleting directory",
                    path, e.getMessage()), e);
        }
    }

    @Override
    public void deleteFileOrDirectoryAndEmptySubParent(String rootPath, String subPath) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteFileOrDirectoryAndEmptySubParent(String rootPath,
                                                       String subPath, String safeDeleteFileFilterRegex) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveDirectory(String path, String destinationPath) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeFilesAndEmptyParentDirs(List<String> paths, List<String> failedPaths, String safeDeleteFileFilterRegex) {
        // Paths are handled one at a time in list order, each with its own parse and its own
        // client, and a failure on one path does not stop the rest.
        for (String path : paths) {
            // The parse sits before the try, so anything the SFTPUrl constructor throws leaves the
            // loop instead of being recorded in failedPaths.
            SFTPUrl sftpUrl = new SFTPUrl(path);
            try {
                SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                        sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
                // The same safeDeleteFileFilterRegex is passed for every path; how it restricts
                // deletion is up to the client.
                sftpService.removeFilesAndEmptyParentDirs(sftpUrl.getFilePath(), safeDeleteFileFilterRegex);
            } catch (Exception e) {
                // Any Exception, checked or not, is logged with its stack trace rather than
                // rethrown, which is why this method needs no throws clause.
                logger.error(setOperationFailedErrorMessage("removing file and empty parent dir",
                        path, e.getMessage()), e);
                // failedPaths is filled in place and only touched on failure: for paths [a, b, c]
                // with b failing, b is appended after whatever the list already held. A null or
                // read-only list therefore works only while every path succeeds.
                failedPaths.add(path);
            }
        }
    }

    @Override
    public void copyDirectory(String path, String destinationPath, String fileNameFilter) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyDirectory(String path, String destinationPath,
                              String fileNameFilter, Boolean isSubFolderIncluded) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyDirectoryContentAsSymbolicLink(String path, String destinationPath) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ftpUploadFileOrDirectory(String sourcePath, String destinationPath, String host, String username, String password) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ftpUploadFileOrDirectory(String sourcePath, String destinationPath, String host,
                                         String username, String password, String fileNamePattern) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createFile(String filePath, String content) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long fetchFileLastModifiedTimestamp(String path) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createFoldersAndMoveFiles(List<String> srcPaths, List<String> distPaths) throws FileManagementException {
        throw new UnsupportedOperationException();
    }

    // ======================================================================================================================== //
    // Following methods use sftp functions based on jsch library.                                                              //
    // ======================================================================================================================== //

    public void sftpDeleteFileOrDirectory(String path) throws FileManagementException {
        try {
            // printDebugLog takes a format string with %s placeholders and its arguments, whereas
            // the download and upload methods below build their log text by concatenation.
            printDebugLog("Attempting do deletion sftp file(s) on %s", path);
            SFTPUrl sftpUrl = new SFTPUrl(path);
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            // deleteFileOrDirectory takes no argument, so the only path it has is the remote path
            // given to the constructor above; changing that constructor argument changes what gets
            // deleted.
            sftpService.deleteFileOrDirectory();
            printDebugLog("Deleted sftp file(s) on %s", path);
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("deleting sftp file or directory",
                    path, e.getMessage()), e);
        }
    }

    /**
     * Same deletion, but the credentials come from the parameters; only host and remote path are
     * read from the URL, through SFTPUtils rather than SFTPUrl, so credentials inside the URL are
     * not used.
     */
    public void sftpDeleteFileOrDirectory(String path, String username, String password, String privateKeyPath,
                                          String passphrase) throws FileManagementException {
        try {
            printDebugLog("Attempting do deletion sftp file(s) on %s", path);
            SFTPClientService sftpService = new SFTPClientService(SFTPUtils.getHostFromSftpUrl(path),
                    SFTPUtils.getFilePathFromSftpUrl(path), username, password, privateKeyPath, passphrase);
            sftpService.deleteFileOrDirectory();
            printDebugLog("Deleted sftp file(s) on %s", path);
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("deleting sftp file or directory",
                    path, e.getMessage()), e);
        }
    }

    /**
     * Only sourcePath is parsed as a URL; destinationPath is passed through as given.
     */
    public void sftpDownloadFileOrDirectory(String sourcePath, String destinationPath) throws FileManagementException {
        try {
            logger.debug("Attempting do download sftp file(s) from " + sourcePath + " to " + destinationPath);
            SFTPUrl sftpUrl = new SFTPUrl(sourcePath);
            // Here the roles swap: the constructor's second argument is destinationPath, not the
            // remote path, and the remote path instead goes to downloadFileOrDirectory below;
            // credentials still come from sourcePath.
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), destinationPath,
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            sftpService.downloadFileOrDirectory(sftpUrl.getFilePath());
            logger.debug("Downloaded sftp file(s) from " + sourcePath + " to " + destinationPath);
        } catch (IOException e) {
            // The error names sourcePath, the side that holds the URL.
            throw new FileManagementException(setOperationFailedErrorMessage("downloading sftp file or directory",
                    sourcePath, e.getMessage()), e);
        }
    }

    /**
     * Same download as above, but login details come from the parameters rather than from the URL.
     */
    public void sftpDownloadFileOrDirectory(String sourcePath, String destinationPath, String username, String password,
                                            String privateKeyPath, String passphrase) throws FileManagementException {
        try {
            logger.debug("Attempting do download sftp file(s) from " + sourcePath + " to " + destinationPath);
            SFTPClientService sftpService = new SFTPClientService(SFTPUtils.getHostFromSftpUrl(sourcePath), destinationPath,
                    username, password, privateKeyPath, passphrase);
            // Host and remote path are both taken from sourcePath; any credentials inside that URL
            // are not used.
            sftpService.downloadFileOrDirectory(SFTPUtils.getFilePathFromSftpUrl(sourcePath));
            logger.debug("Downloaded sftp file(s) from " + sourcePath + " to " + destinationPath);
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("downloading sftp file or directory",
                    sourcePath, e.getMessage()), e);
        }
    }

    /**
     * Here the URL is destinationPath: host, remote target and credentials all come from it, while
     * sourcePath is passed on unparsed.
     */
    public void sftpUploadFileOrDirectory(String sourcePath, String destinationPath) throws FileManagementException {
        try {
            logger.debug("Attempting do upload sftp file(s) from " + sourcePath + " to " + destinationPath);
            SFTPUrl sftpUrl = new SFTPUrl(destinationPath);
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
            // The remote target is fixed by the constructor, so only the source travels with this
            // call, the reverse of the download methods.
            sftpService.uploadFileOrDirectory(sourcePath);
            logger.debug("Uploaded sftp file(s) from " + sourcePath + " to " + destinationPath);
        } catch (IOException e) {
            // The error reports destinationPath, the URL side of the transfer.
            throw new FileManagementException(setOperationFailedErrorMessage("uploading file to sftp server",
                    destinationPath, e.getMessage()), e);
        }
    }

    public void sftpUploadFileOrDirectory(String sourcePath, String destinationPath, String username, String password,
                                          String privateKeyPath, String passphrase) throws FileManagementException {
        try {
            logger.debug("Attempting do upload sftp file(s) from " + sourcePath + " to " + destinationPath);
            // Host and remote path come from destinationPath through SFTPUtils, credentials from
            // the parameters, so credentials inside the URL are not used.
            SFTPClientService sftpService = new SFTPClientService(SFTPUtils.getHostFromSftpUrl(destinationPath),
                    SFTPUtils.getFilePathFromSftpUrl(destinationPath), username, password, privateKeyPath, passphrase);
            sftpService.uploadFileOrDirectory(sourcePath);
            logger.debug("Uploaded sftp file(s) from " + sourcePath + " to " + destinationPath);
        } catch (IOException e) {
            throw new FileManagementException(setOperationFailedErrorMessage("uploading file to sftp server",
                    sourcePath, e.getMessage()), e);
        }
    }

	public void sftpDeleteFileOrDirectoryAndEmptySubParent(String rootPath, String subPath) throws FileManagementException {
		try {
			// Both paths go into the format string as separate arguments, in the order of the two
			// %s placeholders.
			printDebugLog("Attempting do deletion sftp file(s) rootPath=%s subPath=%s", rootPath, subPath);
            SFTPUrl sftpUrl = new SFTPUrl(rootPath);
            SFTPClientService sftpService = new SFTPClientService(sftpUrl.getHost(), sftpUrl.getFilePath(),
                    sftpUrl.getUsername(), sftpUrl.getPassword(), sftpUrl.getPrivateKeyPath(), sftpUrl.getPassphrase());
			// Credentials and the remote root come from rootPath; subPath is handed to the client
			// raw, without being parsed as a URL.
			sftpService.deleteFileOrDirectoryAndEmptySubParent(sftpUrl.getFilePath(), subPath);
			printDebugLog("Deleted sftp file(s) rootPath=%s subPath=%s", rootPath, subPath);
		} catch (Exception e) {
			// Any Exception, unchecked included, becomes FileManagementException here. The path in
			// the message is only joined for display: rootPath "/data" with subPath "a/b.txt"
			// gives "/data/a/b.txt", while a rootPath of "/data/" would show "/data//a/b.txt".
			throw new FileManagementException(setOperationFailedErrorMessage("deleting sftp file",
					rootPath + "/" + subPath, e.getMessage()), e);
		}
	}
}
