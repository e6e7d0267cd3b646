/*
 * Moves files and folders between the local machine and a remote SFTP server using JSch, and also
 * lists, checks, renames, creates and deletes remote entries. Each public operation opens a new
 * session and channel with createSftpConnection, stores them in the jschSession and channelSftp
 * fields, works through the private helpers on that shared channel, and closes both in a finally
 * block with closeSftpConnection. The private helpers, and the public isDirectory and
 * downloadFile, expect that a channel is already open. The destPath given at construction is a
 * remote folder for upload and delete, and a local folder for download.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.sanmanager.dto.SANFile;
import com.sysavio.workflow.sanmanager.dto.SANFolder;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.util.MD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The supervised client class for sftp connection and transfer file.
 *
 */
public class SFTPClientService {
    /**
     * Log output goes through TitleWoContextLogger, which wraps the log4j logger for this class.
     */
    static final Logger log = new TitleWoContextLogger(Logger.getLogger(SFTPClientService.class));

    private String host;
    /**
     * The default SSH port is used unless the host string given to the constructor carries its own
     * port after a colon.
     */
    private int port = 22;
    /**
     * Remote target for uploadFileOrDirectory and deleteFileOrDirectory; local target folder for
     * downloadFileOrDirectory.
     */
    private String destPath;
    private String user;
    private String passwd;

    /**
     * Optional key authentication: the key is added only when this path is non-empty, and the
     * passphrase may then be null.
     */
    private String privateKeyPath;
    private String passphrase;

    /**
     * Both fields are replaced on every connect and read by all helpers, so one instance holds one
     * live connection at a time.
     */
    private Session jschSession;
    private ChannelSftp channelSftp;

    private static final String SLASH = "/";
    /**
     * Format string taking the offending path; it is used by getFileSize, computeMD5Checksum,
     * getFileBase64Content and renameFile.
     */
    private static final String DIR_NOT_ALLOWED_ERROR = "The given path %s should not be a directory.";

    /**
     * Constructor of class.
     *
     * @param host     The host name, may have port after the columns.
     * @param destPath The destPath of ftp server file system.
     * @param user     The user.
     * @param passwd   The passwd
     */
    public SFTPClientService(String host, String destPath, String user, String passwd) {
        this.destPath = destPath;
        this.user = user;
        this.passwd = passwd;

        // Splits on the colon, e.g. "myhost:2222" gives host "myhost" and port 2222; a non-numeric
        // port throws NumberFormatException, and parts after a second colon are ignored.
        String[] hostAndPort = host.split(":");
        this.host = hostAndPort[0];
        if (hostAndPort.length > 1) {
            this.port = Integer.valueOf(hostAndPort[1]);
        }
    }

    /**
     * Constructor of class. Will use private key authentication.
     *
     * @param host           The host name, may have port after the columns.
     * @param destPath       The destPath of ftp server file system.
     * @param user           The user.
     * @param password       The password.
     * @param privateKeyPath Private key file path.
     * @param passphrase     Passphrase.
     */
    public SFTPClientService(String host, String destPath, String user, String password, String privateKeyPath,
            String passphrase) {
        // Reuses the password constructor, so host and port parsing is the same; key and password
        // can both be set.
        this(host, destPath, user, password);
        this.privateKeyPath = privateKeyPath;
        this.passphrase = passphrase;
    }

    public ChannelSftp getSftp() {
        return channelSftp;
    }

    /**
     * A channel set here is overwritten by the next createSftpConnection, which every public
     * remote operation calls first.
     */
    public void setSftp(ChannelSftp channelSftp) {
        this.channelSftp = channelSftp;
    }

    /**
     * Create a Sftp connection and open a connection channel.
     */
    protected ChannelSftp createSftpConnection() throws JSchException {
        log.debug("creating sftp connection to host:" + host);
        JSch jsch = new JSch();

        // The identity must be registered with JSch before getSession so the key is offered during
        // connect.
        if (StringUtils.isNotEmpty(privateKeyPath)) {
            jsch.addIdentity(privateKeyPath, passphrase);
        }

        jschSession = jsch.getSession(user, host, port);
        // An empty password is not set, leaving key authentication alone to log in.
        if (StringUtils.isNotEmpty(passwd)) {
            jschSession.setPassword(passwd);
        }

        // The config must be applied before connect, because the session reads it during the
        // handshake.
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        jschSession.setConfig(config);
        jschSession.connect();

        // The sftp channel can only be opened on a session that is already connected.
        channelSftp = (ChannelSftp) jschSession.openChannel("sftp");
        channelSftp.connect();
        log.debug("sftp connection to host:" + host + " created");

        return channelSftp;
    }

    /**
     * Upload a local file to the Sftp server, if the file with the same name is
     * existing on the Sftp server, it would be replace automatically.
     *
     * @param fileToTransfer The file will be transferred.
     * @param remoteDir      The destination directory on the Sftp server.
     */
    private void uploadFile(File fileToTransfer, String remoteDir)
            throws SftpException, IOException {
        // Changing the working directory lets put use the bare file name; it also leaves the
        // channel in remoteDir for later relative paths.
        channelSftp.cd(remoteDir);
        try (InputStream inputStream = new FileInputStream(fileToTransfer)) {
            // JSch's put overwrites an existing remote file of the same name by default.
            channelSftp.put(inputStream, fileToTransfer.getName());
        }
        log.debug("Sftp uploaded file: " + fileToTransfer.getName() + "to path: " + remoteDir);
    }

    /**
     * Disconnect sftp connect.
     */
    protected void closeSftpConnection() {
        // Null checks are needed because closing runs in finally even when connect failed before
        // the fields were set.
        if (channelSftp != null) {
            channelSftp.disconnect();
        }
        if (jschSession != null) {
            jschSession.disconnect();
        }
        log.debug("sftp connection to host:" + host + " disconnected");
    }

    /**
     * This is the public method of upload file or directory for Ftpclient, it
     * will connect Sftp and authentication to the Sftp server automatically.
     *
     * @param sourcePath The sourcePath file or directory will be transferred.
     */
    public void uploadFileOrDirectory(String sourcePath) throws IOException {
        File fileToTransfer = new File(sourcePath);
        // The local check runs before any connection, so a missing source never opens a session
        // and throws FileNotFoundException.
        checkSourceFileExisting(fileToTransfer);

        try {
            createSftpConnection();
            // The remote target is not created here; it must already exist, or the upload stops
            // with an IOException.
            if (!isFileOrDirectoryExisting(destPath)) {
                String error = "the dest path is not existing on remote Sftp server";
                throw new IOException(error);
            }
            uploadFileOrDirectory(fileToTransfer, destPath);
        } catch (JSchException jschExp) {
            throw new IOException(jschExp);
        } catch (SftpException sftpExp) {
            throw new IOException(sftpExp);
        } finally {
            // The connection is closed whether the upload succeeds or throws.
            closeSftpConnection();
        }
    }

    /**
     * Upload a file, or a directory with its content, to the given remote path.
     *
     * @param fileToTransfer The file will be transferred.
     * @param uploadPath     The destPath of directory.
     */
    private void uploadFileOrDirectory(File fileToTransfer, String uploadPath)
            throws SftpException, IOException {
        // Directories recurse through uploadDirectory, which calls back into this method for each
        // child.
        if (fileToTransfer.isDirectory()) {
            uploadDirectory(fileToTransfer, uploadPath);
        } else {
            uploadFile(fileToTransfer, uploadPath);
        }
    }

    /**
     * Upload local directory and files to Sftp server.
     *
     * @param fileToTransfer The directory will be transferred.
     * @param uploadPath     The destPath on sftp server.
     */
    private void uploadDirectory(File fileToTransfer, String uploadPath)
            throws SftpException, IOException {
        // Builds the remote folder name, e.g. uploadPath "/in" and local folder "media" give
        // "/in/media/", adding the slash only when missing.
        String remoteDir = uploadPath;
        if (!uploadPath.endsWith(SLASH)) {
            remoteDir += SLASH;
        }
        remoteDir += fileToTransfer.getName() + SLASH;
        // The folder must exist before its children are put into it.
        createSftpDirectory(remoteDir);

        // Each child is uploaded into the new remote folder, and subfolders repeat this one level
        // deeper.
        for (File file : fileToTransfer.listFiles()) {
            uploadFileOrDirectory(file, remoteDir);
        }
    }

    /**
     * Create the directory on the Sftp server if it is not existing.
     *
     * @param remoteDir The destPath directory path on the Sftp server will be
     *                  created.
     */
    private void createSftpDirectory(String remoteDir)
            throws SftpException, IOException {
        // Any existing entry at the path counts, so mkdir is skipped even when that entry is a
        // file.
        if (!isFileOrDirectoryExisting(remoteDir)) {
            channelSftp.mkdir(remoteDir);
            log.debug("directory created on Sftp server: " + remoteDir);
        }
    }

    /**
     * The method to get the file list of remote Sftp server.
     *
     * @return the matching files and folders
     */
    public Collection<AbstractSANFile> getFileList(String basePath, String path, final String filter,
            ListFileType type, boolean includeSubFolder, boolean addProperties) throws SftpException, IOException {
        try {
            this.createSftpConnection();
            // The trailing slash is removed because toSanFile joins basePath directly with dir,
            // e.g. "/mnt/" and "/a" give "/mnt/a/...". basePath only prefixes result paths and is
            // never listed.
            basePath = removeEndSlash(basePath);
            return this.getFileListFromDirectory(basePath, path, filter, type, includeSubFolder, addProperties);
        } catch (JSchException | SftpException exp) {
            throw new IOException(exp);
        } finally {
            this.closeSftpConnection();
        }
    }

    /**
     * @return empty collection if no file is found.
     */
    private Collection<AbstractSANFile> getFileListFromDirectory(String basePath, String dir, final String filter,
            ListFileType type, boolean includeSubFolder, boolean addProperties) throws SftpException {
        // The listing uses dir as given; the slash is removed afterwards, so child paths such as
        // "/a/" plus "b" become "/a/b" and not "/a//b".
        Collection<LsEntry> files = channelSftp.ls(dir);
        dir = removeEndSlash(dir);
        List<AbstractSANFile> results = new ArrayList<>();
        // Three modes: FOLDER returns only the direct subfolders and ignores the filter;
        // includeSubFolder returns matching files from all depths but not the folders; otherwise
        // the direct files that match are returned, plus the folders when type is ALL.
        for (LsEntry file : files) {
            // The "." and ".." entries are dropped, or the folder would list itself and its parent
            // and the recursion would never end.
            if (isValidEntry(file)) {
                String filename = file.getFilename();
                if (type == ListFileType.FOLDER) {
                    if (file.getAttrs().isDir()) {
                        results.add(toSanFile(addProperties, basePath, dir, file));
                    }
                } else {
                    if (includeSubFolder) {
                        if (file.getAttrs().isDir()) {
                            results.addAll(getFileListFromDirectory(basePath,
                                    dir + SLASH + file.getFilename(),
                                    filter,
                                    type,
                                    includeSubFolder, addProperties));
                        } else {
                            // String.matches needs the regex to match the whole file name; a blank
                            // or null filter accepts every file.
                            if (StringUtils.isBlank(filter) || filename.matches(filter)) {
                                results.add(toSanFile(addProperties, basePath, dir, file));
                            }
                        }
                    } else {
                        if (file.getAttrs().isDir()) {
                            if (type == ListFileType.ALL) {
                                results.add(toSanFile(addProperties, basePath, dir, file));
                            }
                        } else {
                            if (StringUtils.isBlank(filter) || filename.matches(filter)) {
                                results.add(toSanFile(addProperties, basePath, dir, file));
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * True for every entry except the "." and ".." links returned by ls.
     */
    private boolean isValidEntry(LsEntry entry) {
        String filename = entry.getFilename();
        return !(".".equals(filename) || "..".equals(filename));
    }

    /**
     * Builds the result object for one listed entry, whose full path is basePath + dir + "/" +
     * name.
     */
    private AbstractSANFile toSanFile(boolean addProperties, String basePath, String dir,
            LsEntry file) throws SftpException {
        AbstractSANFile o;

        if (file.getAttrs().isDir()) {
            o = new SANFolder();
            // Each folder costs one extra ls round trip to count its direct subfolders; files in
            // it are not counted.
            Collection<LsEntry> files = channelSftp.ls(dir + SLASH + file.getFilename());
            List<LsEntry> folderList = files.stream()
                    .filter(f -> isValidEntry(f) && f.getAttrs().isDir())
                    .collect(Collectors.toCollection(ArrayList::new));
            ((SANFolder) o).setChildFolderCount(folderList.size());
        } else {
            o = new SANFile();
            if (addProperties) {
                // Size is set only for files and only when properties are asked for.
                o.setLength(file.getAttrs().getSize());
            }
        }
        if (addProperties) {
            // SftpATTRS.getMTime is the modification time in seconds since the epoch.
            o.setLastModified(file.getAttrs().getMTime());
        }
        o.setName(file.getFilename());
        o.setAbsolutePath(basePath + dir + SLASH + file.getFilename());
        return o;
    }

    /**
     * Removes at most one trailing slash: "a//" becomes "a/", "/" becomes "", and null or blank
     * input is returned unchanged.
     */
    private String removeEndSlash(String path) {
        if (!StringUtils.isBlank(path) && path.endsWith(SLASH)) {
            return path.substring(0, path.length() - 1);
        } else {
            return path;
        }
    }

    /**
     * Delete remote directory and files.
     *
     * @throws IOException Exception
     */
    public void deleteFileOrDirectory() throws IOException {
        try {
            this.createSftpConnection();
            // A missing target only logs a warning; no exception reaches the caller.
            if (!isFileOrDirectoryExisting(destPath)) {
                log.warn("remote file or directory is not existing");
                return;
            }
            // The directory test uses cd, so on success the channel's working directory moves to
            // destPath.
            if (remotePathIsDirectory(destPath)) {
                deleteDirectory(destPath);
            } else {
                deleteFile(destPath);
            }
        } catch (JSchException jschExp) {
            throw new IOException(jschExp);
        } catch (SftpException sftpExp) {
            throw new IOException(sftpExp);
        } finally {
            this.closeSftpConnection();
        }
    }

    /**
     * Delete remote directory and files and its empty parents.
     *
     * @throws IOException Exception
     */
    public void deleteFileOrDirectoryAndEmptySubParent(String rootPath, String subPath) throws IOException {
        try {
            createSftpConnection();
            // A null regex turns off the deletion of matching files in the parent folder.
            deleteFileOrDirectoryAndEmptySubParent(rootPath, subPath, null);
        } catch (Exception e) {
            // Every exception, runtime ones included, reaches the caller as an IOException.
            throw new IOException(e);
        } finally {
            closeSftpConnection();
        }
    }

    /**
     * Delete remote directory and files and its empty parents.
     *
     * @throws IOException Exception
     */
    private void deleteFileOrDirectoryAndEmptySubParent(
            String rootPath,
            String subPath,
            String safeDeleteFileFilterRegex) throws IOException, SftpException, FileManagementException {
        log.debug("Deleting path: rootPath=" + rootPath + " subPath=" + subPath);

        // A missing root returns quietly, but a root that exists and is not a directory is an
        // error.
        if (!isFileOrDirectoryExisting(rootPath)) {
            log.warn("remote file or directory is not existing");
            return;
        }

        if (!isDirectory(rootPath)) {
            throw new IOException("rootPath=" + rootPath + " is not a directory");
        }

        // Joins root and sub path with exactly one slash and drops the trailing slash, e.g.
        // "/home/u" and "a/b/" give "/home/u/a/b".
        String fullPath = new StringBuilder(StringUtils.appendIfMissing(rootPath, SLASH))
                .append(StringUtils.removeEnd(subPath, SLASH))
                .toString();

        // A target that is already gone is not an error, so the cleanup of parents still runs.
        if (isFileOrDirectoryExisting(fullPath)) {
            if (isDirectory(fullPath)) {
                deleteDirectory(fullPath);
            } else {
                deleteFile(fullPath);
            }
        }

        // Matching files are removed before the parent pass, so a folder that held only such files
        // can then count as empty.
        if (StringUtils.isNotBlank(safeDeleteFileFilterRegex)) {
            deleteMatchedRegexFilesUnderParentFolder(rootPath, subPath, safeDeleteFileFilterRegex);
        }

        // Each item from Util.breakApartPath is joined to rootPath and checked; only directories
        // whose listing has exactly two entries are removed.
        List<String> subList = Util.breakApartPath(subPath);
        for (String item : subList) {
            String absoluteSubPath = new StringBuilder(StringUtils.appendIfMissing(rootPath, SLASH))
                    .append(item)
                    .toString();
            if (remotePathIsDirectory(absoluteSubPath)) {
                Collection<LsEntry> foundFiles = channelSftp.ls(absoluteSubPath);
                // only "." and ".." left, so the folder is empty
                if (foundFiles.size() != 2) {
                    // A folder with anything besides its two dot entries is left alone.
                    continue;
                }

                log.debug("Removing empty parent folder: " + absoluteSubPath);
                channelSftp.rmdir(absoluteSubPath);
            }
        }

        log.debug("Deleted path: rootPath=" + rootPath + " subPath=" + subPath);
    }

    private void deleteMatchedRegexFilesUnderParentFolder(
            String rootPath,
            String subPath,
            String safeDeleteFileFilterRegex) throws SftpException {
        // Finds the direct parent of subPath, e.g. "a/b/c" gives "a/b", while a single name such
        // as "c" gives "", which is rootPath itself.
        int pos = StringUtils.removeEnd(subPath, SLASH).lastIndexOf(SLASH);
        // The index is found on the string without its trailing slash, but that string starts the
        // same as subPath, so the substring holds for both.
        String subDirectParentPath = pos == -1 ? "" : subPath.substring(0, pos);
        String absoluteDirectParentPath = new StringBuilder(StringUtils.appendIfMissing(rootPath, SLASH))
                .append(subDirectParentPath)
                .toString();
        if (remotePathIsDirectory(absoluteDirectParentPath)) {
            Collection<LsEntry> files = channelSftp.ls(absoluteDirectParentPath);
            // Only plain files in that one parent folder whose whole name matches the regex are
            // deleted; subfolders are neither deleted nor searched.
            for (LsEntry file : files) {
                if (!"..".equals(file.getFilename())
                        && !".".equals(file.getFilename())
                        && !file.getAttrs().isDir()
                        && file.getFilename().matches(safeDeleteFileFilterRegex)) {
                    String filePath = absoluteDirectParentPath + SLASH + file.getFilename();
                    log.debug(String.format("Deleting file with file name matching safeDeleteFileFilterRegex: filePath=%s, safeDeleteFileFilterRegex=%s", filePath, safeDeleteFileFilterRegex));
                    deleteFile(filePath);
                }
            }
        }
    }

    /**
     * Delete directory from remote dir recursively.
     *
     * @param deleteDir Delete directory.
     * @throws SftpException SftpException
     */
    private void deleteDirectory(String deleteDir) throws SftpException {
        // Depth-first delete: files and subfolders are removed first, because rmdir only removes
        // an empty directory.
        Collection<LsEntry> files = channelSftp.ls(deleteDir);

        for (LsEntry file : files) {
            // Without this check the recursion would reach the folder itself and its parent.
            if (!"..".equals(file.getFilename()) && !".".equals(file.getFilename())) {
                if (file.getAttrs().isDir()) {
                    deleteDirectory(deleteDir + SLASH + file.getFilename());
                } else {
                    deleteFile(deleteDir + SLASH + file.getFilename());
                }
            }
        }
        channelSftp.rmdir(deleteDir);
        log.debug("deleted directory on Sftp server: " + deleteDir);
    }

    /**
     * Delete file from remote dir
     */
    private void deleteFile(String delFileName) throws SftpException {
        // Any SftpException, such as a missing file or denied permission, propagates to the
        // caller.
        channelSftp.rm(delFileName);
        log.debug("deleted file on Sftp server: " + delFileName);
    }

    /**
     * Check the remote path is directory not, if not exist or not a directory,
     * return false.
     *
     * @param remotePath The remote path.
     */
    private boolean remotePathIsDirectory(String remotePath) {
        // Success of cd is the test, so any failure, whether missing, a file or denied, returns
        // false; it also changes the working directory.
        try {
            this.channelSftp.cd(remotePath);
            return true;
        } catch (SftpException sftpExp) {
            String error = "The remote directory is not an existing directory: " + remotePath;
            log.warn(error + ", Cause: " + sftpExp.getMessage());
            return false;
        }
    }

    /**
     * Check whether a file or directory is existing or not.
     */
    public boolean checkFileExists(String checkPath) throws IOException {
        // Only connection failures are wrapped here; an IOException from the existence check
        // propagates as is.
        try {
            createSftpConnection();
            return isFileOrDirectoryExisting(checkPath);
        } catch (JSchException jschExp) {
            throw new IOException(jschExp);
        } finally {
            closeSftpConnection();
        }
    }

    /**
     * Get file size.
     */
    public long getFileSize(String FilePath) throws IOException {
        try {
            this.createSftpConnection();
            // On a missing path stat throws an SftpException, which the catch below wraps in an
            // IOException.
            if (isDirectory(FilePath)) {
                throw new IOException(String.format(DIR_NOT_ALLOWED_ERROR, FilePath));
            }
            // A second stat reads the size after the directory check.
            SftpATTRS attrs = channelSftp.stat(FilePath);
            return attrs.getSize();
        } catch (JSchException | SftpException exp) {
            throw new IOException(exp);
        } finally {
            this.closeSftpConnection();
        }
    }

    /**
     * Get MD5 checksum.
     */
    public String computeMD5Checksum(String FilePath, int percent) throws IOException {
        InputStream inputStream = null;
        try {
            this.createSftpConnection();
            if (isDirectory(FilePath)) {
                throw new IOException(String.format(DIR_NOT_ALLOWED_ERROR, FilePath));
            }
            SftpATTRS attrs = channelSftp.stat(FilePath);
            long fileSize = attrs.getSize();
            // The file size and the percent value are handed to MD5Utils together with the remote
            // stream.
            inputStream = channelSftp.get(FilePath);
            return MD5Utils.md5(inputStream, fileSize, percent);
        } catch (JSchException | SftpException exp) {
            throw new IOException(exp);
        } finally {
            // The remote stream is closed before the channel in the finally block.
            if (inputStream != null) {
                inputStream.close();
            }
            this.closeSftpConnection();
        }
    }

    /**
     * Get small file Base64 content.
     */
    public String getFileBase64Content(String FilePath) throws IOException {
        InputStream inputStream = null;
        try {
            this.createSftpConnection();
            if (isDirectory(FilePath)) {
                throw new IOException(String.format(DIR_NOT_ALLOWED_ERROR, FilePath));
            }

            // The whole file is loaded into memory and then encoded, so the output is about four
            // thirds of the file size, e.g. 3 bytes give 4 characters.
            inputStream = channelSftp.get(FilePath);
            return Base64.getEncoder().encodeToString(IOUtils.toByteArray(inputStream));
        } catch (JSchException | SftpException exp) {
            throw new IOException(exp);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            this.closeSftpConnection();
        }
    }

    /**
     * Renames a remote file in its own folder, e.g. "/in/a.txt" and "b.txt" give "/in/b.txt"; a
     * path with no slash resolves against "." and gives "./b.txt".
     */
    public void renameFile(String filePath, String newFileName) throws IOException {
        try {
            this.createSftpConnection();
            if (isDirectory(filePath)) {
                // This IOException is not matched by the multi-catch and propagates unchanged,
                // while finally still closes the connection.
                throw new IOException(String.format(DIR_NOT_ALLOWED_ERROR, filePath));
            }

            String folderPath = filePath.lastIndexOf("/") < 0 ? "." : filePath.substring(0, filePath.lastIndexOf("/"));
            String targetFilePath = folderPath + "/" + newFileName;
            // Only a directory at the target name is rejected; an existing file there is left to
            // the server's rename handling.
            if (isFileOrDirectoryExisting(targetFilePath) && isDirectory(targetFilePath)) {
                throw new IOException(String.format(
                        "%s is an invalid file name since a directory named %s already in the source folder path %s",
                        newFileName, newFileName, folderPath));
            }

            channelSftp.rename(filePath, targetFilePath);
        } catch (JSchException | SftpException exp) {
            throw new IOException(exp);
        } finally {
            this.closeSftpConnection();
        }
    }

    /**
     * Create a new directory.
     */
    public void createDirectory(String path) throws IOException {
        try {
            this.createSftpConnection();
            // An existing directory means nothing to do; an existing file at the path is an error.
            if (isFileOrDirectoryExisting(path)) {
                if (isDirectory(path)) {
                    return;
                } else {
                    throw new IOException(String.format("file path %s exists and is not a directory", path));
                }
            }

            //begin split path
            String[] pathArray = StringUtils.split(path, SLASH);
            StringBuilder splitPath = new StringBuilder();
            // An absolute path keeps its leading slash, since split drops empty elements.
            if (path.startsWith(SLASH)) {
                splitPath.append(SLASH);
            }

            boolean needCheckExistence = true;
            for (int i = 0; i < pathArray.length; i++) {
                // StringUtils.join with no separator adds the part and then a slash, so "/a/b"
                // builds "/a/" and then "/a/b/".
                splitPath.append(StringUtils.join(pathArray[i], SLASH));
                // Once one level is missing all deeper ones must be missing too, so the flag skips
                // the remaining existence checks and only calls mkdir.
                if (!needCheckExistence || !isFileOrDirectoryExisting(splitPath.toString())) {
                    needCheckExistence = false;
                    this.channelSftp.mkdir(splitPath.toString());
                }
            }
        } catch (JSchException | SftpException exp) {
            throw new IOException(exp);
        } finally {
            this.closeSftpConnection();
        }
    }

    /**
     * Delete an existing directory.
     */
    public void deleteDir(String path) throws IOException {
        try {
            this.createSftpConnection();
            // On a missing path stat throws instead of returning false, so the caller gets a
            // wrapped SftpException and not this message.
            if (!isDirectory(path)) {
                throw new IOException(String.format("file path %s exists and is not a directory", path));
            }
            deleteDirectory(path);
        } catch (JSchException | SftpException exp) {
            throw new IOException(exp);
        } finally {
            this.closeSftpConnection();
        }
    }

    /**
     * Remove a file from a directory.
     */
    public void removeFile(String path) throws IOException {
        try {
            this.createSftpConnection();
            // Removing a missing path does nothing and raises no error.
            if (!isFileOrDirectoryExisting(path)) {
                return;
            }
            if (isDirectory(path)) {
                throw new IOException(String.format(
                        "file path %s is a directory and cannot be removed. Operation not allowed.", path));
            }
            deleteFile(path);
        } catch (JSchException | SftpException exp) {
            throw new IOException(exp);
        } finally {
            this.closeSftpConnection();
        }
    }

    /**
     * Remove file/directory and its empty parents if any.
     *
     * @param path                     absolute file path
     * @param safeDeleteFileFilterRegex regex for filtering out the files that are safe to be deleted
     * @throws IOException Exception
     */
    public void removeFilesAndEmptyParentDirs(String path, String safeDeleteFileFilterRegex) throws IOException {
        try {
            createSftpConnection();
            // The login's home directory is used as the root, so only the part of path below it is
            // cleaned up.
            String rootPath = this.channelSftp.getHome();
            // Makes path relative to the home directory, e.g. home "/home/u" and "/home/u/a/b/"
            // give "a/b"; a path outside home such as "/data/x" becomes "data/x" under home.
            String subPath = StringUtils.removeStart(
                    StringUtils.removeStart(StringUtils.removeEnd(path, SLASH),
                            StringUtils.removeEnd(rootPath, SLASH)), SLASH);

            deleteFileOrDirectoryAndEmptySubParent(rootPath, subPath, safeDeleteFileFilterRegex);
        } catch (JSchException | SftpException | FileManagementException exp) {
            throw new IOException(exp);
        } finally {
            closeSftpConnection();
        }
    }

    /**
     * Check whether a file or directory is existing or not.
     *
     * @return Return true if the given file or directory is existing, otherwise
     * return false.
     */
    private boolean isFileOrDirectoryExisting(String lsPath) throws IOException {
        try {
            // lstat does not follow links, so a link whose target is missing still counts as
            // existing.
            this.channelSftp.lstat(lsPath);
            log.debug("File or Directory is existing on Sftp server: " + lsPath);
            return true;
        } catch (SftpException sftpExp) {
            // Only "no such file" means absent; other errors such as denied permission surface as
            // IOException.
            if (sftpExp.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                log.debug("File or Directory is not existing on Sftp server: " + lsPath);
                return false;
            } else {
                throw new IOException(sftpExp);
            }
        }
    }

    /**
     * check the file existing not, if not, throw FileNotFoundException
     *
     * @param fileToTransfer The source file.
     */
    private void checkSourceFileExisting(File fileToTransfer)
            throws FileNotFoundException {
        if (!fileToTransfer.exists()) {
            // The message holds only the file name, not its full path.
            String error = "The local file or directory doesn't exist: " + fileToTransfer.getName();
            log.error(error);
            throw new FileNotFoundException(error);
        }
    }

    /**
     * Check whether destinationPath is a directory.
     *
     * @param destinationPath The destination dir.
     */
    private void checkDestinationMustBeDirectory(File destinationPath) throws IOException {
        // File.isDirectory is false for a missing path as well, so a missing folder already fails
        // at this check with an IOException.
        if (!destinationPath.isDirectory()) {
            throw new IOException("DestinationPath must be a directory");
        }
        if (!destinationPath.exists()) {
            String error = "The dest file or directory doesn't exist" + destinationPath.getName();
            log.error(error);
            throw new FileNotFoundException(error);
        }
    }

    /**
     * Opens its own connection, unlike isDirectory, which needs one already open; every failure is
     * wrapped in an IOException.
     */
    public boolean isDirectoryPath(String path) throws IOException {
        try {
            this.createSftpConnection();
            return isDirectory(path);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            closeSftpConnection();
        }
    }

    /**
     * Requires an open channel; stat follows links and throws SftpException when the path is
     * missing.
     */
    public boolean isDirectory(String path) throws SftpException {
        SftpATTRS attr = channelSftp.stat(path);
        return attr.isDir();
    }

    public void downloadFileOrDirectory(String filePath) throws IOException {
        File path = new File(this.destPath);
        // The local target is checked before connecting, so a bad destPath never opens a session.
        checkDestinationMustBeDirectory(path);
        try {
            createSftpConnection();
            if (isDirectory(filePath)) {
                downloadDirectory(filePath, this.destPath);
            } else {
                downloadFile(filePath, this.destPath);
            }
        } catch (JSchException | SftpException | IOException e) {
            throw new IOException(e);
        } finally {
            closeSftpConnection();
        }
    }

    /**
     * Requires an already open channel; the local file takes the last name element of filePath and
     * is overwritten if it exists.
     */
    public void downloadFile(String filePath, String toDir) throws IOException {
        log.info(String.format("Downloading file %s to %s.", filePath, toDir));
        File src = new File(filePath);
        File dst = new File(toDir + SLASH + src.getName());

        try (FileOutputStream fileOutputStream = new FileOutputStream(dst)) {
            // Backslashes become forward slashes in the remote path, while the local name is still
            // taken from the original string.
            channelSftp.get(toLinuxPath(filePath), fileOutputStream);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Convert remotePath separator to "/".
     *
     * @param remotePath remote path
     * @return path
     */
    private String toLinuxPath(String remotePath) {
        return remotePath.replace("\\", SLASH);
    }

    /**
     * Download remote directory and files to local path.
     *
     * @param srcDir Source directory.
     * @param toDir  The directory on the local.
     */
    private void downloadDirectory(String srcDir, String toDir) throws SftpException, IOException {
        log.info(String.format("Downloading directory: %s to folder: %s.", srcDir, toDir));
        log.debug(String.format("Creating destination folder %s.", toDir));
        // The remote folder's name is added to the local target, e.g. "/out/media" into "/tmp"
        // gives "/tmp/media".
        toDir = toDir + File.separator + new File(srcDir).getName();

        // forceMkdir creates missing parents and does not fail if the folder already exists.
        FileUtils.forceMkdir(new File(toDir));
        channelSftp.cd(srcDir);
        // After cd, pwd gives the absolute remote path, so the child paths below are absolute even
        // when srcDir was relative.
        srcDir = channelSftp.pwd();
        Collection<?> vec = channelSftp.ls(channelSftp.pwd());
        for (Object o : vec) {
            // The listing is typed only as Collection<?>, so each element is checked and cast
            // before use.
            if (o instanceof LsEntry) {
                LsEntry localEntry = (LsEntry) o;
                if (!".".equals(localEntry.getFilename()) && !"..".equals(localEntry.getFilename())) {
                    if (localEntry.getAttrs().isDir()) {
                        downloadDirectory(srcDir + SLASH + localEntry.getFilename(), toDir);
                    } else {
                        downloadFile(srcDir + SLASH + localEntry.getFilename(), toDir);
                    }
                }
            }
        }
    }


}
