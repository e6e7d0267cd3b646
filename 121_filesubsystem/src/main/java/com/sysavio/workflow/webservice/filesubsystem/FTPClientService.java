/*
 * Wraps one Apache Commons Net FTPClient bound to a host, port, credentials and a remote path, and
 * uses it to download, upload, delete, rename and check remote files and folders. Each public
 * operation reaches the server through the shared ftpClientInstance, either by reconnecting in
 * getNewConnection or by reusing a live session in getExistingConnection, and most of them
 * disconnect in a finally block through closeConnection. isDirectory and remoteFileOrFolderExists
 * always open a fresh session, so a recursive helper that calls them drops the previous session,
 * and its next getExistingConnection call logs in again. The mutable path field is the target of
 * the no-argument operations, and deleteFileOrDirectoryAndEmptySubParent overwrites it.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.common.util.ftp.FTPConfigurationManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FTPClientService {

	final static Logger log = new TitleWoContextLogger(Logger.getLogger(FTPClientService.class));

	// IP Address/Host Name
	private String host;

	// Port (Default = 21)
	private int port = 21;

	// Remote directory or file path in the FTP storage
	private String path;

	private String user;

	private String passwd;

	/**
	 * Remote paths are always joined with "/", while local paths use File.separator.
	 */
	private static final String SEPARATOR = "/";

	/**
	 * Created on the first connect and kept afterwards, so closeConnection only disconnects it and
	 * the same client object is reconnected later.
	 */
	private FTPClient ftpClientInstance;

	/**
	 * The host may carry a port after a colon, so "h:2121" gives host "h" and port 2121. Without a
	 * colon the port stays 21, and a non-numeric suffix throws NumberFormatException.
	 */
	public FTPClientService(String host, String path, String user, String passwd) {
		super();
		this.path = path;
		this.user = user;
		this.passwd = passwd;
		String[] hostAndPort = host.split(":");
		this.host = hostAndPort[0];
		if (hostAndPort.length > 1) {
			port = Integer.valueOf(hostAndPort[1]);
		}
	}

	/**
	 * The explicit port is assigned after the delegating constructor runs, so it overrides any
	 * port parsed from the host string.
	 */
	public FTPClientService(String host, int port, String path, String user, String passwd) {
		this(host, path, user, passwd);
		this.port = port;
	}

	/**
	 * Any open session is disconnected first, so the working directory and file type of the
	 * previous session are lost. Keep-alive values are read from FTPConfigurationManager on every
	 * call, and zero or negative values leave the client defaults in place.
	 */
	protected FTPClient getNewConnection() throws IOException {
		log.debug(String.format("Attempting to connect on host/port: %s/%d", host, port));
		if (ftpClientInstance == null) {
			ftpClientInstance = new FTPClient();
			log.debug("Client instance is new.");
		} else {
			closeConnection();
		}
		FTPConfigurationManager fcm = FTPConfigurationManager.getInstance();
		if (fcm.getftpKeepAliveTimeout() > 0) {
			ftpClientInstance.setControlKeepAliveTimeout(fcm.getftpKeepAliveTimeout());
		}
		if (fcm.getftpKeepAliveReplyTimeout() > 0) {
			// The reply timeout setter takes milliseconds, so the configured value is treated as
			// seconds. For example, 10 becomes 10000.
			ftpClientInstance.setControlKeepAliveReplyTimeout(fcm.getftpKeepAliveReplyTimeout() * 1000);
		}
		ftpClientInstance.connect(host, port);
		// connect returns even when the server greets with a refusal, so the reply code is checked
		// here. The half-open session is then closed by the caller's finally block.
		if (!FTPReply.isPositiveCompletion(ftpClientInstance.getReplyCode())) {
			throw new IOException("It was not possible to connect to " + host + ": "
					+ ftpClientInstance.getReplyString());
		}
		// Log the process
		log.debug(String.format("Logging on host/port: %s/%d with user: %s", host, port, user));
		// Logging
		boolean successfulLogin = ftpClientInstance.login(user, passwd);
		// Bad Logon throws Exception
		if (!successfulLogin) {
			throw new IOException(String.format("Invalid login on host %s for user %s.", host, user));
		}
		log.debug("Entering local passive mode.");
		// Passive mode and disabled remote verification are applied after every login because each
		// new connection gets them again. With verification off, data connections from a peer
		// other than the control host are accepted.
		ftpClientInstance.enterLocalPassiveMode();
		ftpClientInstance.setRemoteVerificationEnabled(false);
		log.debug(String.format("Successfuly Connected to host/port %s/%s.", host, port));
		return ftpClientInstance;
	}

	/**
	 * Reuses the session only while it is still connected. Otherwise it performs a full reconnect
	 * and login.
	 */
	protected FTPClient getExistingConnection() throws IOException {
		if (ftpClientInstance != null && ftpClientInstance.isConnected()) {
			return ftpClientInstance;
		} else {
			return getNewConnection();
		}
	}

	/**
	 * Does nothing if no session is open, and no logout is sent before the disconnect.
	 */
	public void closeConnection() throws IOException {
		if (ftpClientInstance != null && ftpClientInstance.isConnected()) {
			log.debug(String.format("Closing old connection on host/port: %s/%d", host, port));
			ftpClientInstance.disconnect();
		}
	}

	/**
	 * Tests path by trying to change into it, so a plain file and a missing path both return
	 * false. The check always uses a fresh session and disconnects it afterwards.
	 */
	public boolean isDirectory() throws IOException {
		boolean changeWorkingDirectory = false;
		try {
			FTPClient ftp = getNewConnection();
			String currentWorkingDir = ftp.printWorkingDirectory();
			try {
				changeWorkingDirectory = ftp.changeWorkingDirectory(path);
			} finally {
				ftp.changeWorkingDirectory(currentWorkingDir);
			}
		} finally {
			closeConnection();
		}
		return changeWorkingDirectory;
	}

	/**
	 * Same check as isDirectory() but for pathStr. The delete helpers use it, and each call ends
	 * any session the caller had open.
	 */
	public boolean isDirectory(String pathStr) throws IOException {
		boolean changeWorkingDirectory = false;
		try {
			FTPClient ftp = getNewConnection();
			String currentWorkingDir = ftp.printWorkingDirectory();
			try {
				changeWorkingDirectory = ftp.changeWorkingDirectory(pathStr);
			} finally {
				ftp.changeWorkingDirectory(currentWorkingDir);
			}
		} finally {
			closeConnection();
		}
		return changeWorkingDirectory;
	}

	/**
	 * The isDirectory check closes its own session, so the transfer below reconnects through
	 * getExistingConnection.
	 */
	public void download(String toDir) throws IOException {
		try {
			log.info(String.format("Downloading path: %s to folder: %s.", path, toDir));
			if (isDirectory()) {
				downloadDirectory(path, toDir);
			} else {
				downloadFile(path, toDir);
			}
			log.info(String.format("Finished Downloading path: %s to folder: %s.", path, toDir));
		} finally {
			closeConnection();
		}
	}

	/**
	 * Recursive copy. The local folder and its parents are created first, then each remote entry
	 * is either recursed into or downloaded. For example, fromDir "/in" with a subfolder "a" and
	 * toDir "/tmp/out" gives remote "/in/a" and local "/tmp/out/a".
	 */
	private void downloadDirectory(String fromDir, String toDir) throws IOException {
		log.info(String.format("Downloading directory: %s to folder: %s.", fromDir, toDir));
		log.debug(String.format("Creating destination folder %s.", toDir));
		FileUtils.forceMkdir(new File(toDir));

		FTPClient ftp = getExistingConnection();
		log.debug(String.format("Listing folder files: %s.", fromDir));
		FTPFile[] files = ftp.listFiles(fromDir, FTPFileFilters.ALL);
		log.debug(String.format("%d Files Found in directory: %s.", files.length, fromDir));

		for (FTPFile file : files) {
			// Build the remote path from the listed directory and the entry name
			String fileToDownloadName = new StringBuilder(fromDir).append(SEPARATOR).append(file.getName()).toString();

			StringBuilder dirToDownloadName = new StringBuilder(toDir);

			if (file.isDirectory()) {
				log.debug(String.format("Sub-Directory found. Name: %s", dirToDownloadName.toString()));
				dirToDownloadName.append(File.separator).append(file.getName());
				// Rejects entry names such as ".." that would make the local folder resolve
				// outside toDir.
				checkInsideDirectory(toDir, new File(dirToDownloadName.toString()));
				downloadDirectory(fileToDownloadName, dirToDownloadName.toString());
			} else {
				// The folder itself is passed as the destination, and downloadFile appends the
				// entry name to it.
				downloadFile(fileToDownloadName, dirToDownloadName.toString());
			}
		}
		log.debug(String.format("Finished Downloading directory: %s to folder: %s.", fromDir, toDir));
	}

	/**
	 * If toDist is an existing local directory, the target is that directory plus the last segment
	 * of fromFile, so "/in/a.txt" becomes "a.txt". Otherwise toDist is the target file. The local
	 * file is created before the transfer, so a failed retrieve leaves an empty or partial file
	 * behind.
	 */
	private void downloadFile(String fromFile, String toDist) throws IOException {
		File from = new File(fromFile);
		File to = new File(toDist);
		File toFile;
		if (to.isDirectory()) {
			toFile = new File(toDist + File.separator + from.getName());
			checkInsideDirectory(toDist, toFile);
		} else {
			toFile = to;
		}
		try (FileOutputStream out = new FileOutputStream(toFile)) {
			FTPClient ftp = getExistingConnection();
			// The default mode to TYPE_ASCII_FILE_TYPE. We will fail to download any binary file
			// unless we change to TYPE_BINARY_FILE_TYPE.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// The listing only feeds the size in the log. A missing file just logs a warning, and
			// retrieveFile decides whether the download fails.
			FTPFile[] ftpFiles = ftp.listFiles(fromFile);
			double fileSize = 0;
			if (ftpFiles.length == 0) {
				log.warn(String.format("Remote File %s seems to dont exists.", fromFile));
			} else {
				// Bytes to megabytes, so 5242880 bytes is logged as 5.000.
				fileSize = ((double) ftpFiles[0].getSize() / 1024 / 1024);
			}
			log.info(String.format("Downloading %.3f (MB) of file: %s to folder: %s.", fileSize, fromFile, toDist));
			boolean result = ftp.retrieveFile(fromFile, out);
			if (!result) {
				throw new IOException("It wasn't possible to download the file " + fromFile + " to " + toDist);
			}
		} catch (IOException e) {
			// Also catches a failure to open the local stream, and rewraps every IOException with
			// the target file and host.
			throw new IOException(String.format("Failure downloading file: %s from host %s. Cause: %s", toFile, host,
					e.getMessage()), e);
		}
		log.debug(String.format("Finished Downloading file: %s to folder: %s.", fromFile, toDist));
	}

	/**
	 * rootPath: the root folder path
	 * subPath: the path below rootPath to delete
	 *
	 */
	public void deleteFileOrDirectoryAndEmptySubParent(String rootPath, String subPath)
		throws IOException, FileManagementException
	{
		log.debug("Deleting path: rootPath=" + rootPath + " subPath=" + subPath);
		
		// check if the rootPath is existing
		boolean rootPathExists = false;
		try {
			rootPathExists = remoteFileOrFolderExists(rootPath);
		} finally {
			// remoteFileOrFolderExists leaves its session open. It is closed here only on the
			// early-return path, and otherwise by the finally block below.
			if(!rootPathExists) closeConnection();
		}
		if(!rootPathExists) {
			log.warn("remote file or directory is not existing");
			return;
		}
		
		try {
			
			/**
			 * Assuming rootPath is a required and proper root folder path:
			 * a) concatenate rootPath and subPath and delete that file or directory if it exists;
			 * b) then remove the empty folders along subPath below rootPath.
			 */
			
			if(isDirectory(rootPath)) {
				// concat the rootPath and subPath
				String fullPath;
				// Joins the paths with exactly one separator and then strips trailing ones.
				// "/data" with "x/y/" gives "/data/x/y", and "/data/" with "x" gives "/data/x".
				if(!rootPath.endsWith(FTPClientService.SEPARATOR))
					fullPath = new StringBuilder(rootPath).append(FTPClientService.SEPARATOR).append(subPath).toString();
				else
					fullPath = new StringBuilder(rootPath).append(subPath).toString();
				// remove the trailing separators
				while(fullPath.endsWith(FTPClientService.SEPARATOR)) fullPath = fullPath.subSequence(0, fullPath.length()-1).toString();
				// remove the subPath file or directory
				this.setPath(fullPath);
				// check if the fullPath is a file or directory path
				if(remoteFileOrFolderExists(fullPath)) {
					// setPath has just pointed path at fullPath, so this tests the joined path.
					// The instance keeps fullPath as its path after the method returns.
					if(isDirectory())
						deleteDirectory(this.path);
					else
						deleteFile(this.path);
				}
				// check if there are any empty sub folders
				deleteEmptySubParent(rootPath, subPath);
				
				log.debug("Deleted path: rootPath=" + rootPath + " subPath=" + subPath);
			} else {
				// Reached when rootPath exists but is not a directory.
				throw new IOException("rootPath=" + rootPath + " is not a directory");
			}
		} finally {
			closeConnection();
		}
	}
	
	/**
	 * Each entry from Util.breakApartPath is joined to rootPath the same way as in the caller.
	 * Entries that are not directories are skipped, and a directory is removed only when its
	 * listing is empty, so a folder that still has content stays.
	 */
	private void deleteEmptySubParent(String rootPath, String subPath)
		throws FileManagementException, IOException
	{
		List<String> subList = Util.breakApartPath(subPath);
		for (String item : subList) {
			String absoluteSubPath = "";
			if (!rootPath.endsWith(SEPARATOR)) {
				absoluteSubPath = new StringBuilder(rootPath).append(SEPARATOR).append(item).toString();
			} else {
				absoluteSubPath = new StringBuilder(rootPath).append(item).toString();
			}
			// if the sub path is a directory
			if (!isDirectory(absoluteSubPath)) {
				continue;
			}
			FTPClient ftp = getExistingConnection();
			// isDirectory just closed the session, so this listing runs on a newly opened one.
			FTPFile[] foundFiles = ftp.listFiles(absoluteSubPath);
			if(foundFiles.length == 0) {
				boolean success = ftp.removeDirectory(absoluteSubPath);
				if (!success) {
					throw new IOException("It wasn't possible to delete the directory " + absoluteSubPath);
				}
			}
		}
	}
	
	public void delete() throws IOException {
		try {
			if (isDirectory()) {
				deleteDirectory(path);
			} else {
				// A path that is not a directory but ends in "/" is refused before anything is
				// deleted.
				if (path.endsWith(SEPARATOR)) {
					String msg = String.format("Invalid file path(%s), file path should not end "
							+ "with '/' for non-directory", path);
					throw new IOException(msg);
				}
				deleteFile(path);
			}
		} finally {
			closeConnection();
		}
	}

	/**
	 * Depth-first: files and subfolders are removed before removeDirectory runs, so the folder is
	 * empty at that point. Any failed removal throws and stops the walk partway.
	 */
	private void deleteDirectory(String path) throws IOException {
		log.info(String.format("Deleting folder: %s.", path));
		FTPClient ftp = getExistingConnection();
		FTPFile[] files = ftp.listFiles(path, FTPFileFilters.ALL);
		log.debug(String.format("%d files in Folder: %s.", files.length, path));
		for (FTPFile file : files) {
			if (file.isDirectory())
				deleteDirectory(path + SEPARATOR + file.getName());
			else
				deleteFile(path + SEPARATOR + file.getName());
		}
		boolean success = ftp.removeDirectory(path);
		if (!success) {
			throw new IOException("It wasn't possible to delete the directory " + path);
		}
		log.debug(String.format("Finished Deleting folder: %s.", path));
	}

	/**
	 * Splits at the last "/", so "/data/x/f.txt" gives parent "/data/x" and name "f.txt". A path
	 * with no "/" makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	private void deleteFile(String path) throws IOException {
		log.info(String.format("Deleting file path: %s.", path));
		int lastIndexOfSeparator = path.lastIndexOf(SEPARATOR);
		String parentFolderPath = path.substring(0, lastIndexOfSeparator); // Do not include '/' to parent 
		String fileName = path.substring(lastIndexOfSeparator + 1); // Do not include '/' to fileName
		// A missing parent folder, or a missing file below, is treated as already deleted and
		// returns without an error.
		if(!isDirectory(parentFolderPath)) {
			log.warn(String.format("parent folder path %s doesn't exist.", parentFolderPath));
			return; // parent folder doesn't exists
		}
		try {
			FTPClient ftp = getExistingConnection();
			// The filter keeps only regular files whose name matches exactly, so a directory with
			// the same name does not count as the file.
			FTPFile[] files = ftp.listFiles(parentFolderPath, getFileNameFilter(fileName));
			if(files.length == 0) {
				log.warn(String.format("file path %s doesn't exist.", path));
				return; // file doesn't exists
			}
			
			boolean result = ftp.deleteFile(path);
			if (!result) {
				throw new IOException("FTP delete operation results false.");
			}
		} catch (IOException e) {
			throw new IOException(String.format("Failure deleting file: %s from host %s. Cause: %s", path, host,
					e.getMessage()), e);
		}
		log.debug(String.format("Finished Deleting file: %s.", path));
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Appending the separator keeps "/tmp/out2"
	 * from passing as inside "/tmp/out", and a target equal to the base itself is rejected.
	 */
	private static void checkInsideDirectory(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.getCanonicalPath().startsWith(prefix)) {
			throw new IOException(String.format("Local path %s is outside of folder %s.", target.getPath(), baseDir));
		}
	}

	private FTPFileFilter getFileNameFilter(String fileName) {
		return (FTPFile ftpFile) -> ftpFile != null && ftpFile.isFile() && ftpFile.getName().equals(fileName);
	}

	/**
	 * A null pattern means no filter, so every entry is uploaded.
	 */
	public void upload(String localPath) throws IOException {
		upload(localPath, null);
	}

	/**
	 * The remote path must already be a directory. The local file or folder is placed inside it
	 * under its own name.
	 */
	public void upload(String localPath, String fileNamePattern) throws IOException {
		try {
			File localFile = new File(localPath);
			// Validate local Path
			if (!localFile.exists()) {
				String error = "The local file or directory doesn't exist: " + localPath;
				log.error(error);
				throw new IOException(error);
			}
			// Validate remote path
			if (!isDirectory()) {
				String error = "The remote directory is not an existing directory: " + path;
				log.error(error);
				throw new IOException(error);
			}
			upload(localFile, path, fileNamePattern);
		} finally {
			closeConnection();
		}
	}
	
	/* Checks the FTP Server to see if the specified file or folder exists in the file system
	 * 
	 * @param remoteFilePath	Path of the file or folder to search for
	 * @return true if the file or folder is present, false otherwise
	 */
	protected boolean remoteFileOrFolderExists(String remoteFilePath) throws IOException
	{
		// Opens a new session and leaves it connected for the caller to close. The path counts as
		// existing when its listing returns at least one entry.
		boolean remoteFileOrFolderExists = false;
		FTPClient ftp = getNewConnection();
		FTPFile[] foundFiles = ftp.listFiles(remoteFilePath);
		if(foundFiles.length >= 1) remoteFileOrFolderExists = true;
		return remoteFileOrFolderExists;
	}

	private void upload(File from, String toDir, String fileNamePattern) throws IOException {
		if (from.isDirectory()) {
			uploadDirectory(from, toDir, fileNamePattern);
		} else {
			uploadFile(from, toDir);
		}
	}

	/**
	 * Stores the file as toDir + "/" + its local name. Every failure ends in an IOException,
	 * except a SocketTimeoutException that is accepted under the keep-alive and Windows-server
	 * settings. Other exceptions are only logged, so the thrown IOException carries no cause.
	 */
	private void uploadFile(File localFile, String toDir) throws IOException {
		log.debug(String.format("Uploading file: %s to folder: %s.", localFile.getAbsolutePath(), toDir));
		boolean result = false;
		FTPClient ftp = getExistingConnection();
		// The default mode to TYPE_ASCII_FILE_TYPE. We would fail to upload any binary file
		// unless we change to TYPE_BINARY_FILE_TYPE.			
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		String remoteFilePath = toDir + SEPARATOR + localFile.getName();
		try(FileInputStream in = new FileInputStream(localFile)) {
			result = ftp.storeFile(remoteFilePath, in);
		} catch (SocketTimeoutException ste) {
			// With keep-alive enabled on a Windows FTP server the timeout is treated as a completed upload,
			// otherwise the upload is reported as failed.
			FTPConfigurationManager fcm = FTPConfigurationManager.getInstance();
			if (fcm.getftpKeepAliveTimeout() > 0 && fcm.isWindowsFtpServer()) {
				result = true;
				log.debug("Ignoring SocketTimeoutException for ftpKeepAliveTimeout.");
			} else {
				log.warn("Unable to upload file to ftp due to:", ste);
			}
		} catch (Exception ex) {
			log.warn("Exception occurred while uploading file: ", ex);
		}
		if (!result) {
			throw new IOException("It wasn't possible to upload the file " + localFile.getAbsolutePath() + " to "
					+ toDir);
		}
	}

	/**
	 * Creates a remote folder named after the local one, then uploads its children into it. The
	 * pattern is applied with find() to the names of files and subfolders alike, so "\.xml$" keeps
	 * "a.xml" but also skips every subfolder whose name does not match.
	 */
	private void uploadDirectory(File localDirectory, String toDir, String fileNamePattern) throws IOException {

		String remoteDirectoryPath = toDir + SEPARATOR + localDirectory.getName();

		createFTPDirectory(remoteDirectoryPath);
		
		FileFilter ftpFileFilter = null;
		if (null != fileNamePattern && !"".equals(fileNamePattern)) {
			ftpFileFilter = new FileFilter() {
				private Pattern p = Pattern.compile(fileNamePattern);

				@Override
				public boolean accept(File pathname) {
					Matcher m = p.matcher(pathname.getName());
					return m.find();
				}
			};
		}
		
		// listFiles returns null when the path is not a readable directory, and requireNonNull
		// turns that into a NullPointerException.
		for (File file : Objects.requireNonNull(localDirectory.listFiles(ftpFileFilter))) {
			upload(file, remoteDirectoryPath, fileNamePattern);
		}
	}

	private void createFTPDirectory(String remoteDirectoryPath) throws IOException {
		FTPClient ftp = getExistingConnection();
		// The result of makeDirectory is ignored, so a folder that already exists does not stop
		// the upload.
		ftp.makeDirectory(remoteDirectoryPath);
	}
	
	/**
	 * Uses the paths as given, relative to the session's working directory after login. The
	 * session is always disconnected afterwards.
	 */
	public void ftpRenameFile(String fromName, String toName) throws IOException {
		boolean result;
		try {
			result = getExistingConnection().rename(fromName, toName);
			if (!result) {
				throw new IOException("Failed to rename file "+ fromName + " on ftp!");
			}
		} finally {
			closeConnection();
		}
	}

	public String getPath() {
		return path;
	}

	/**
	 * Changes the target of every later no-argument call, such as download, delete, isDirectory
	 * and upload.
	 */
	public void setPath(String path) {
		this.path = path;
	}

}
