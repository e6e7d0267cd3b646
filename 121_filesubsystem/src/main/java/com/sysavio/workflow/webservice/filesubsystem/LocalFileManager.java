package com.sysavio.workflow.webservice.filesubsystem;

import com.mediakind.neptune.common.util.MD5Utils;
import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.sanmanager.dto.SANFile;
import com.sysavio.workflow.sanmanager.dto.SANFolder;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.ConfiguredAssetFolderHelper;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.util.TarArchiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.file.PathUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.tar.n2.TarEntry;
import org.apache.tools.tar.n2.TarInputStream;

/**
 * File manager for accessing the Local file system.
 */
public class LocalFileManager implements FileManagementService {

    private static final String PREFIX_TARGET_FILE = "Target File Name: ";
    private static final String EXCEPTION_EXTRACTING_FILE = "Exception occurred while extracting file: ";
    private static final String DEST_CANNOT_BE_SAME_AS_SOURCE_OR_SUB_FOLDER = "Destination can not be same as source or a sub folder of source.";
    private static final String FORMAT_FILE_NOT_FOUND = "File: %s not found.";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String TAR_EXTENSION = ".tar";

    public static final String FILE_SEPARATOR = System.getProperty("file.separator");

    
    // Default byte-size buffer to use in general IO operations where none has been provided. 
    private static final int DEFAULT_BUFFER_SIZE = 8192;    
    
    /**
     * All fields are static constants, so one shared instance serves every caller.
     */
    private static final LocalFileManager INSTANCE = new LocalFileManager();

    private LocalFileManager(){};

    public static LocalFileManager getInstance(){
        return INSTANCE;
    }

    @Override
    public boolean pathExists(String path){
        return new File(path).exists();
    }

    @Override
    public void createFile(String filePath, String content) throws FileManagementException {
        Util.writeStringToFile(filePath, content);
    }

    @Override
    public boolean isReadable(String path) {
        return Files.isReadable(Paths.get(path));
    }

    @Override
    public boolean isDirectory(String path) {
        return Files.isDirectory(Paths.get(path));
    }

    @Override
    public boolean isFile(String path) {
        return new File(path).isFile();
    }

    @Override
    public void batchMoveFile(Map<String, String> srcDstMap) throws FileManagementException {
        for (Map.Entry<String, String> kv : srcDstMap.entrySet()) {
            // Each key is a source folder whose top-level files all move into the value folder.
            // The loop stops at the first failure, and earlier entries stay moved.
            this.moveFileOrDirectory(kv.getKey(), kv.getValue(), null);
        }
    }

    @Override
    public List<AbstractSANFile> getFileListProperties(String folderPath, boolean includeSubDir)
            throws FileManagementException {
        checkExist(folderPath);
        File file = new File(folderPath);
        List<AbstractSANFile> list;
        if (file.isFile()) {
            // A plain file yields a one-element list for itself.
            list = toSanFileList(true, file);
        } else {
            // Null extensions means no extension filter. listFiles returns files only, so folders
            // never appear in the list, even when recursing.
            Collection<File> files = FileUtils.listFiles(file, null, includeSubDir);
            list = toSanFileList(true, files.toArray(new File[0]));
        }
        return list;
    }

    /**
     * This API moves a file to Destination path
     *
     * @param filePath         source file to be moved.
     * @param destinationPath  Destination path where it is to be moved.
     */
    @Override
    public void moveFile(final String filePath, final String destinationPath) throws FileManagementException {
        logger.debug("Moving file: " + filePath + " to destination path: " + destinationPath);
        File srcFile = new File(filePath);
        File destFile = new File(destinationPath);
      
        if (!srcFile.exists()) {
            throw new FileManagementException(String.format(FORMAT_FILE_NOT_FOUND, filePath));
        }

        if (srcFile.isDirectory()) {
            throw new FileManagementException("File: " + filePath
                                              + " is a directory which cannot be moved. Operation not allowed.");
        }

        // is it a directory?
        if (destFile.isDirectory()) {
            // A folder destination keeps the source name, e.g. /out plus a.mxf gives /out/a.mxf.
            destFile = new File(destinationPath + FILE_SEPARATOR + srcFile.getName());                   
        }
        
        String errMsg = "Cannot move File: " + srcFile + " to destination: " + destFile;
        Util.moveFile(srcFile, destFile, errMsg);
        
        logger.info("File: " + srcFile.getAbsolutePath() + " moved to: " + destFile.getAbsolutePath());
    }

    /**
     * This method will copy a file to the specified destination path.
     *
     * @param filePath         The file to copy.
     * @param destinationPath  Destination file path.
     */
    @Override
    public void copyFile(final String filePath, final String destinationPath) throws FileManagementException {
        logger.debug("Copying file: " + filePath + " to destination path: " + destinationPath);
        File srcFile = new File(filePath);
        File destFile = new File(destinationPath);

        if (!srcFile.exists()) {
            throw new FileManagementException(String.format(FORMAT_FILE_NOT_FOUND, filePath));
        } 
        
        if (srcFile.isDirectory()) {
            String msg = "File: " + filePath + " is a directory which cannot be copied. Operation not allowed.";
            throw new FileManagementException(msg);
        } 
        
        if (destFile.isDirectory()) {
            destFile = new File(destinationPath + FILE_SEPARATOR + srcFile.getName());                   
        }
        
        // Checked after the folder case is resolved, so copying a file into its own folder is also
        // refused.
        if (srcFile.equals(destFile)) {
            String msg = "Cannot copy file when the source and destination paths are the same.";
            throw new FileManagementException(msg);
        }
        
        try {
            // FileUtils.copyFile overwrites an existing destination file and creates missing
            // parent folders.
            FileUtils.copyFile(srcFile, destFile);
        } catch (FileNotFoundException e) {
            String msg = "Cannot open file for copying.";
            throw new FileManagementException(msg, e);
        } catch (IOException ioe) {
            String msg = "Failed while copying the contents of file: " + srcFile + " to destination: " + destFile;
            throw new FileManagementException(msg, ioe);
        }

        logger.info(String.format("Copied File: %s to %s", srcFile.getAbsolutePath(), destFile.getAbsolutePath()));
    }


    /**
     * This API renames a file with Newname
     *
     * @param filePath     source file to be renamed.
     * @param newFileName  new file name.
     */
    @Override
    public void renameFile(final String filePath, final String newFileName) throws FileManagementException {

        logger.debug("Renaming file: " + filePath + " with new name: " + newFileName);
        File srcFile = new File(filePath);

        if (srcFile.isDirectory()) {
            String msg = "File: " + filePath + " is a directory which cannot be renamed. Operation not allowed.";
            throw new FileManagementException(msg);
        } 
        
        String folderPath = srcFile.getAbsoluteFile().getParent();
        
        String renamedFilePath = folderPath + FILE_SEPARATOR + newFileName;

        File targetFilePath = new File(renamedFilePath);
        
        // A name with a folder part changes getName, e.g. sub/x.ts yields x.ts and is refused,
        // which keeps the file in its own folder.
        if ( ! targetFilePath.getName().equals(newFileName)) {
            String msg = PREFIX_TARGET_FILE + newFileName + " contains a folder path and is not a valid file name.";
            throw new FileManagementException(msg);
        }
        
        String errMsg = "Cannot rename file: " + srcFile;
        Util.moveFile(srcFile, targetFilePath, errMsg);

        printDebugLog("Renamed File: %s to %s", srcFile.getAbsolutePath(), newFileName);

    }

    /**
     * This API remove/delete a file from the physical space.
     *
     * @param filePath     source file path to be removed.
     */
    @Override
    public void removeFile(final String filePath) throws FileManagementException {
        logger.debug("Removing file: " + filePath);
        File file = new File(filePath);

        if (file.isDirectory()) {
            throw new FileManagementException("File: " + filePath
                                              + " is a directory and cannot be removed. Operation not allowed.");
        }

        try {
            // A missing file is not an error, and the success line is still logged.
            java.nio.file.Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw new FileManagementException("Cannot delete File: " + filePath, e);
        }

        logger.info("Removed File: " + file.getAbsolutePath());
    }

    /**
     * This API returns a file length from the Physical space for a file location.
     *
     * @param filePath location for a file.
     * @return long file size.
     */
    @Override
    public long getFileSize(final String filePath) throws FileManagementException {
        logger.debug("Getting File Size for file: " + filePath);
        File file = new File(filePath);

        if (file.isDirectory()) {
            throw new FileManagementException("No file name specified in the path: " + filePath);
        }
        logger.debug("Got File Size for File: " + file.getAbsolutePath());
        // File.length returns 0 for a missing file, so no existence check is made; only folders
        // are refused.
        return file.length();
    }

    /**
     * get the encoded file content In Base64 format
     *
     * @param filePath source file path.
     * @return file content in base 64 format.
     */
    @Override
    public String getFileBase64Content(String filePath) throws FileManagementException {

        File file = new File(filePath);
        if (file.isDirectory()) {
            throw new FileManagementException(setDirNotAllowedErrorMessage(filePath, "encoded to base64 content"));
        }

        try {
            // The whole file is held in memory, and the Base64 text is about 4/3 of its size, e.g.
            // 3 bytes become 4 characters.
            byte[] inFileBytes = FileUtils.readFileToByteArray(file);
            return Base64.getEncoder().encodeToString(inFileBytes);
        } catch (IOException e) {
            throw new FileManagementException(
                    setOperationFailedErrorMessage("getting base64 encoded content", filePath, e.getMessage()), e);
        }
    }


    /**
     * Get the files under a specified folder with a file name  regex filter including sub paths.
     *    
     * @param folderPath A file or a directory.
     * @param type Only folders or only files or both files and folders will be returned.
     * @param filter Optional list file by  filter regex.
     * @param includeSubPath Whether to return all sub-path of the searched directory.
     * @param addProperties addtional file properties or just file name and full path.
     * @return a collection of files or SANFolder under specified folder path
     * @throws FileManagementException
     */
    @Override
    public Collection<AbstractSANFile> getFileList(String folderPath, ListFileType type, String filter, boolean includeSubPath, boolean addProperties) throws FileManagementException {
        File file = new File(folderPath);
        List<AbstractSANFile> files = null;
        // Recursive listing returns files only, from every subfolder, and ignores type. The regex
        // is matched against the whole file name.
        if (includeSubPath) { //recursively search nested dirs, ignore type
            IOFileFilter ff = (StringUtils.isNotBlank(filter) ? new RegexFileFilter(filter) : TrueFileFilter.INSTANCE);
            files = toSanFileList(addProperties, FileUtils.listFiles(file, ff, TrueFileFilter.INSTANCE).toArray(new File[] {}));
        } else {
            // The stream from Files.list is closed by the try. A missing path or a plain file
            // surfaces as the wrapped IOException.
            try (Stream<File> stream =  Files.list(file.toPath()).map(Path::toFile)) {

                // FOLDER returns direct subfolders and ignores the filter. Other types with a
                // filter return only files whose whole name matches; without a filter, files and
                // folders are both returned.
                if (type == ListFileType.FOLDER) {
                    files = toSanFileList(addProperties, stream.filter(File::isDirectory).toArray(File[]::new));
                } else if (StringUtils.isNotBlank(filter)) {
                    files = toSanFileList(addProperties, stream.filter(f -> f.isFile() && f.getName().matches(filter))
                            .toArray(File[]::new));
                } else {
                    files = toSanFileList(addProperties, stream.toArray(File[]::new));
                }
                
            } catch (IOException e) {
                throw new FileManagementException("list folder error: " + file.getAbsolutePath(), e);
            }
        }

        return files;
    }

    /**
     * This API returns the free space on an attached drive.
     *
     * @param drive       drive location.
     * @return            free space on a disk.
     */
    @Override
    public long getDriveFreeSpace(final String drive) {
        // File.getFreeSpace returns 0 when the path does not name a partition.
        return new File(drive).getFreeSpace();
    }

    /**
     * Not supported by the local file manager.
     *
     * @param drive       drive location.
     * @throws UnsupportedOperationException always
     */
    @Override
    public long getDriveTotalSpace(final String drive) {
        throw new UnsupportedOperationException();
    }

    /**
     * This method will upload a file to the specified ftp server.
     *
     * @param sourcePath         The file to upload.
     * @param destinationPath    Destination path; when it ends with "/" the source file name is appended.
     * @param host				 Name of the host.
     * @param username           username used for authentication.
     * @param password           password used for authentication.
     */
    @Override
    public void ftpUpload(final String sourcePath, final String destinationPath, final String host, final String username, final String password) throws FileManagementException {

        File srcFile = new File(sourcePath);

        if (!srcFile.exists()) {
            throw new FileManagementException(String.format(FORMAT_FILE_NOT_FOUND, sourcePath));
        } 
 
        if (srcFile.isDirectory()) {
            throw new FileManagementException("File: " + sourcePath + " is a directory which cannot be uploaded. Operation not allowed.");
        } 
       
        String destPath = destinationPath;
        // Only a trailing "/" triggers appending the name, e.g. /in/ plus a.ts gives /in/a.ts. The
        // remote path uses "/" whatever the local separator is.
        if (destPath.endsWith("/")) {
            destPath = destPath + srcFile.getName();
        }

        // The password is kept out of this log line.
        logger.debug("sourcePath= " + sourcePath + ", destinationPath= " + destPath + ", host=" + host + ", username= " + username);

        FTPClientWrapper ftp = new FTPClientWrapper();
        try {
            // Connect and login
            if (ftp.connLogin(host, username, password)) {

                // upload
                try {
                    // After a successful login, logout and disconnect run whether the upload
                    // succeeds or not.
                    boolean successfulUpload = ftp.uploadFile(sourcePath, destPath);

                    if (!successfulUpload) {
                        throw new FileManagementException("Unable to complete the upload operation");
                    }
                    logger.debug("uploading " + sourcePath + " completed");
                } finally {
                    // logout and disconnect
                    try {
                        ftp.logout();
                    } finally {
                        ftp.disconnect();
                    }
                }
            } else {
                // A refused login never reaches that finally block, so no logout is sent.
                throw new FileManagementException("Unable to connect to host: " + host + ".");
            }

        } catch (IOException e) {
            throw new FileManagementException("Exception while ftp uploading. Error: " + e.getMessage(), e);
        }
    }

    /**
     * This method will download a file from ftp.
     *
     * @param sourcePath         The file to Download.
     * @param destinationPath    Destination file path.
     * @param host               Name of the host.
     * @param username           username used for authentication.
     * @param password           password used for authentication.
     */
    @Override
    public void ftpDownloadFileOrDirectory(final String sourcePath,
                                           final String destinationPath,
                                           final String host,
                                           final String username,
                                           final String password) throws FileManagementException {
        try {
            printDebugLog("Attempting do download a ftp file from %s to %s", sourcePath, destinationPath);
            // The service holds the remote path: sourcePath here, destinationPath for uploads.
            FTPClientService ftpService = new FTPClientService(host, sourcePath, username, password);
            ftpService.download(destinationPath);
            printDebugLog("downloaded ftp file from %s to %s", sourcePath, destinationPath);
        } catch (IOException e) {
            throw new FileManagementException(this.getExceptionStringForHost(host, "ftp downloading", e.getMessage()), e);
        }
    }

    /**
     * This method will upload a file from local system to ftp.
     *
     * @param sourcePath         The file to upload.
     * @param destinationPath    Destination file path.
     * @param host               Name of the host.
     * @param username           username used for authentication.
     * @param password           password used for authentication.
     */
    @Override
    public void ftpUploadFileOrDirectory(final String sourcePath,
                                 final String destinationPath,
                                 final String host,
                                 final String username,
                                 final String password) throws FileManagementException {
        try {
            printDebugLog("Attempting do upload a ftp file from %s to %s", sourcePath, destinationPath);
            FTPClientService ftpService = new FTPClientService(host, destinationPath, username, password);
            ftpService.upload(sourcePath);
            printDebugLog("Uploaded ftp file from %s to %s", sourcePath, destinationPath);
        } catch (IOException e) {
            throw new FileManagementException(this.getExceptionStringForHost(host, "ftp uploading", e.getMessage()), e);
        }
    }

    /**
     * This API archive a list of files with a TAR extension
     *
     * @param sourceFiles      String representation of the files to be archived.
     * @param destinationPath  new archive path with the tar extension.
     */
    @Override
    public void archiveFiles(String sourceFiles, String destinationPath) throws FileManagementException {
		
		// A null or blank destination is refused before it is used as a File.
		if (destinationPath == null || destinationPath.trim().length() == 0) {
			throw new FileManagementException(PREFIX_TARGET_FILE + destinationPath + " is invalid.");
		}
		
		File tarFile = new File(destinationPath);       
		
		// Only the archive's direct parent folder is compared to sourceFiles, as text ignoring
		// case. A destination with no parent part is not compared.
		if ( tarFile.getParent() != null && tarFile.getParent().equalsIgnoreCase(sourceFiles) ) {
			throw new FileManagementException(PREFIX_TARGET_FILE + destinationPath + " cannot be in the same folder where the files that need to be archived are located.");
		}
		
		TarArchiver archiver = new TarArchiver(tarFile);
		archiver.archive(sourceFiles);
	
	}

    @Override
    public void extractFile(String filePath, String destinationDirectory )throws FileManagementException{
        File srcFile = new File(filePath);

        if (!srcFile.exists()) {
            throw new FileManagementException(String.format(FORMAT_FILE_NOT_FOUND, filePath));
        }

        if(srcFile.isDirectory()) {
            throw new FileManagementException("File: " + filePath
                    + " is a directory which cannot be extracted. Operation not allowed.");
        }

        File destDirectory = new File(destinationDirectory);
        if(!destDirectory.exists()) {
            // A failed mkdirs is caught by the isDirectory check below, as is a plain file at that
            // path.
            destDirectory.mkdirs();
        }

        if(!destDirectory.isDirectory()) {
            throw new FileManagementException(
                    "Destination: " + destinationDirectory + " is not a directory. Operation not allowed.");
        }

        // The extension test ignores case, so A.TAR is accepted, while a.tar.gz ends in .gz and is
        // refused.
        if(srcFile.getName().toLowerCase().endsWith(TAR_EXTENSION)) {
            unTarFile(srcFile, destinationDirectory);
        }else if (srcFile.getName().toLowerCase().endsWith(ZIP_EXTENSION)) {
            unzipFile(srcFile, destinationDirectory);
        } else {
            throw new FileManagementException(
                    "Cannot extract file: " + srcFile.getAbsolutePath() + ". Expecting file with extension "
                            + TAR_EXTENSION + " or " + ZIP_EXTENSION);
        }
    }

    // Resolves an archive entry under the destination directory, rejecting entries that point outside of it.
    private static File resolveEntry(String destinationDirectory, String entryName) throws IOException {
        File out = new File(destinationDirectory, entryName);
        String destCanonical = new File(destinationDirectory).getCanonicalPath();
        String outCanonical = out.getCanonicalPath();
        // Canonical paths resolve ".." and links before comparing. The separator is appended so a
        // sibling such as /data/out2 is not taken as inside /data/out, while an entry resolving to
        // the destination itself is allowed. Example: entry ../x under /data/out resolves to
        // /data/x and is rejected.
        if (!outCanonical.equals(destCanonical) && !outCanonical.startsWith(destCanonical + File.separator)) {
            throw new IOException("Archive entry is outside of the destination directory: " + entryName);
        }
        return out;
    }

    private void unzipFile(File srcFile, String destinationDirectory) throws FileManagementException {

		try (ZipFile zipFile = new ZipFile(srcFile.getAbsolutePath())) {
			Enumeration<?> enu = zipFile.entries();

			while (enu.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enu.nextElement();
				File out = resolveEntry(destinationDirectory, zipEntry.getName());

				if (zipEntry.isDirectory()) {
					// Zip entries are handled in one pass; a file entry makes its own folder, so
					// folders need no entry of their own.
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out.getAbsolutePath()))) {
						copyInputStream(zipFile.getInputStream(zipEntry), bos);
					} 					
				}
			}
		} catch (Exception ex) {
			throw new FileManagementException(EXCEPTION_EXTRACTING_FILE + srcFile.getAbsolutePath() + "; " + ex.getMessage(), ex);
		} 
	}

    /**
     * Null streams are ignored without error. Both streams are closed here whatever the caller
     * does with them, and close failures are only logged. A read failure propagates before either
     * close runs.
     */
    private static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
    	
    	if (in == null || out == null) {
    		return;
    	}
    	
        byte[] buffer = new byte[1024];
        int len;
        
        // Loops until read returns -1 at end of stream.
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }

        try {
            in.close();
        } catch (Exception ex) {
            logger.warn("Failed to close input stream.", ex);
        }

        try {
        	out.close();
        } catch (Exception ex) {
            logger.warn("Failed to close output stream.", ex);
        }
    }
	
	
	private void unTarFile(File srcFile, String destinationDirectory) throws FileManagementException {

		// Tar extraction reads the archive twice. This pass makes every directory entry first, so
		// empty folders are kept; the second pass makes the folder of each file it writes, whether
		// or not the archive holds an entry for that folder.
		createDestinationDirectories(srcFile, destinationDirectory);
        TarEntry tarEntry = null;
        
		try (TarInputStream tin = new TarInputStream(new FileInputStream(srcFile))) {

		    tin.setFastScan(true);
		    tin.setDebug(false);
		    
			while ((tarEntry = tin.getNextEntry()) != null) {

				File out = resolveEntry(destinationDirectory, tarEntry.getName());
				
				if (tarEntry.isDirectory()) {
					continue; // directories already created.
					
				} else {
				    out.getParentFile().mkdirs();
				    try (FileOutputStream fos = new FileOutputStream(out)){
				        tin.copyEntryContents(fos);
				        fos.flush();
				    }
				}
			}
		
		} catch (Exception ex) {
			throw new FileManagementException(EXCEPTION_EXTRACTING_FILE + srcFile.getAbsolutePath() + "; " + ex.getMessage(), ex);
		} 
	}
	
	private void createDestinationDirectories(File srcFile, String destinationDirectory) throws FileManagementException {
       
        TarEntry tarEntry = null;
        
        try (TarInputStream tin = new TarInputStream(new FileInputStream(srcFile))) {
        	
            tin.setFastScan(true);
            tin.setDebug(false);
            
            while ((tarEntry = tin.getNextEntry()) != null) {
            	
            	if (tarEntry.isDirectory()) {
            		File out = resolveEntry(destinationDirectory, tarEntry.getName());
            		out.mkdirs();
            	} 	            
            }
            
        } catch (Exception ex) {
			throw new FileManagementException(EXCEPTION_EXTRACTING_FILE + srcFile.getAbsolutePath() + "; " + ex.getMessage(), ex);
		} 
	}
	

    /**
     * compute the MD5 hash of the file.
     * @param filePath - the path to the file to be hashed.
     * @return String - MD5 hash in string format
     */
    @Override
    public String computeMD5Checksum(String filePath) throws FileManagementException {
        // 100 percent hashes the whole file.
        return this.computeMD5Checksum(filePath, 100);
    }

    /**
     * compute the MD5 hash of a chunk of file starting from offset 0.
     * @param filePath - the path to the file to be hashed.
     * @param percent - the percent from offset 0, of the absolute chunk
     * @return String - MD5 hash in string format
     */
    @Override
    public String computeMD5Checksum(String filePath, int percent) throws FileManagementException {
        try {
            try(InputStream is = new BufferedInputStream(new FileInputStream(filePath))) {
                return MD5Utils.md5(is, Files.size(Paths.get(filePath)), percent);
            }
        } catch (Exception ex) {
            // Any failure, including a missing file, is wrapped without an extra message.
            throw new FileManagementException(ex);
        }
    }

    @Override
    public String computeCRC32Checksum(String filePath) throws FileManagementException {
        File file = new File(filePath);

        // Folders are checked before existence, so a missing path gets the "does not exist"
        // message.
        if (file.isDirectory()) {
            throw new FileManagementException(filePath + " is a directory.");
        }
        else if (!file.exists()) {
            throw new FileManagementException(filePath + " does not exist.");
        }

        Checksum checksum = new CRC32();
		
		try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file))) {
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
	        int length;
	        
	        // read returns -1 only at end of stream; a zero-length read just loops.
	        while ((length = stream.read(buffer)) > -1) {
	            checksum.update(buffer, 0, length);
	        }
	            
	    } catch (Exception e) {
	        throw new FileManagementException("Failed to compute CRC32 checksum for file " + filePath + "error: " + e.getLocalizedMessage(), e);
	    }  
		
		long checksumValue = checksum.getValue();
		// The hex text has no leading zeros, so its length varies, e.g. 0x0000ABCD is returned as
		// "abcd".
		return Long.toHexString(checksumValue);   	
    }


	/**
     * This API creates a directory on local disk
     * @param path local directory path to be created
     * @throws FileManagementException If the path exists but is not a directory or mkdir failed
     */
    @Override
    public void createDirectory(String path) throws FileManagementException {
        File directory = new File(path);
        // An existing folder is left as is; forceMkdir also creates missing parents.
        if ( directory.exists() && ! directory.isDirectory() ) {
            throw new FileManagementException("File path: " + path + " exists and is not a directory.");
        }
        if ( ! directory.exists() ) {
            try {
                FileUtils.forceMkdir(directory);
            } catch (IOException e) {
                throw new FileManagementException(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * This API delete a directory on local disk
     * @param path local directory path to be deleted
     * @throws FileManagementException If the path exists but is not a directory or delete failed
     */
    @Override
    public void deleteDirectory(String path) throws FileManagementException {
        File directory = new File(path);
        if ( directory.exists() && ! directory.isDirectory() ) {
            throw new FileManagementException("File path " + path + " exists and is not a directory.");
        }
        try {
        	//delete a file or recursively delete a directory
            PathUtils.delete(directory.toPath(), PathUtils.EMPTY_LINK_OPTION_ARRAY, PathUtils.EMPTY_DELETE_OPTION_ARRAY);
        } catch ( IOException e ) {
            throw new FileManagementException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * This API moves a directory on local disk
     * @param path local directory path to be moved
     * @throws FileManagementException If the path exists but is not a directory or move failed
     */
    @Override
    public void moveDirectory(String path, String destinationPath) throws FileManagementException {
        File directory = new File(path);
        File destinationDirectory = new File(destinationPath);

        if ( ! directory.isDirectory() ) {
            throw new FileManagementException(String.format("File path %s is not a directory.", path));
        }

        // The destination must not exist yet; FileUtils.moveDirectory creates it from the source.
        if(destinationDirectory.exists()) {
            throw new FileManagementException("File path " + destinationPath + " already exists, cannot move directory " + path + " to this location.");
        }

        // The separator on both sides makes /a/b and /a/b/c count as inside /a/b, while /a/bc does
        // not.
        if ( (destinationDirectory.getAbsolutePath() + File.separator).startsWith(directory.getAbsolutePath() + File.separator)) {
            throw new FileManagementException(DEST_CANNOT_BE_SAME_AS_SOURCE_OR_SUB_FOLDER);
        }

        //ensure destination directory parent exists
        File destinationParentFolder = destinationDirectory.getParentFile();
        if(destinationParentFolder != null) {
            // A failed mkdirs is not reported here and shows up as a move failure.
            destinationParentFolder.mkdirs();
        }
        try {
            FileUtils.moveDirectory(directory, destinationDirectory);
        } catch ( IOException e ) {
            throw new FileManagementException("Failed to move directory " + path + " to " + destinationPath, e);
        }
    }

    @Override
    /**
     * This methods removes the list of input files and then recursively removes any empty parent directories.
     * In safe deletion mode, any files under the parent directories which match the file name filter are also deleted.
     */
    public void removeFilesAndEmptyParentDirs(List<String> paths, List<String> failedPaths, String safeDeleteFileFilterRegex) {
        // Each path is handled on its own. A failure is logged, its original string is added to
        // failedPaths, and the loop goes on, so failedPaths must be a mutable list.
        for(String pathStr: paths){
            Path path = Paths.get(pathStr).toAbsolutePath();
            // Splits the absolute path into its configured root folder and the part below it, so
            // the empty-parent cleanup is anchored at that root.
            Path rootPath = ConfiguredAssetFolderHelper.getInstance().getRootPath(path);
            Path subPath = ConfiguredAssetFolderHelper.getInstance().getSubPath(path, rootPath);
            try {
                deleteFileOrDirectoryAndEmptySubParent(rootPath.toString(), subPath.toString(), safeDeleteFileFilterRegex);
            }catch(Exception e){
                logger.error("Failed to delete file " + path + ", error: " + e.getMessage(), e);
                failedPaths.add(pathStr);
            }
        }
    }

    /**
     * This API moves all files from a directory to another directory, optionally recursive
     * @param sourcePath local directory path to be moved from
     * @param destinationPath local directory path to be moved to
     * @param filter file name regex filter 
     * @throws FileManagementException If the sourcePath exists but is not a directory or move failed
     */
    @Override
    public void moveFileOrDirectory(String sourcePath, String destinationPath, String filter) throws FileManagementException {
        File srcFile = new File(sourcePath);
        File destinationDirectory = new File(destinationPath);

        if ( ! srcFile.isDirectory() ) {
            throw new FileManagementException(String.format("File path %s is not a directory.", sourcePath));
        }

        // Appending the separator to both sides catches the destination being the source itself or
        // any folder below it, while a sibling like /a/bc is not mistaken for a child of /a/b.
        if ( (destinationDirectory.getAbsolutePath() + File.separator).startsWith(srcFile.getAbsolutePath() + File.separator)) {
            throw new FileManagementException(DEST_CANNOT_BE_SAME_AS_SOURCE_OR_SUB_FOLDER);
        }

        // With a null folder filter, listFiles does not descend, so only files directly in
        // sourcePath are moved; subfolders and their contents stay. The regex must match the whole
        // file name.
        Collection<File> files = FileUtils.listFiles(srcFile, getFileNameRegexFilter(filter), null);
       
        for ( File file : files ) {
            try {
                // true creates the destination folder if needed. Files move one at a time, so a
                // failure leaves the earlier ones already moved.
                FileUtils.moveToDirectory(file, destinationDirectory, true);
            } catch ( IOException e ) {
                throw new FileManagementException("Failed to move " + file.getAbsolutePath() + " to destination directory " + destinationPath, e);
            }
        }
    }

    private IOFileFilter getFileNameRegexFilter(String filter) {
    	    	 
    	 return StringUtils.isBlank(filter) ? TrueFileFilter.INSTANCE : new RegexFileFilter(filter);    	 
    }
    
    @Override
     /**
     * This API copy a local directory to a destinationPath
     *
     * @param path            source directory path.
     * @param destinationPath destination directory path where it is to be copied.
     * @param filter          optional file name regex filter.
     * @throws FileManagementException If it is not a directory or copy failed
     */
    public void copyDirectory(String path, String destinationPath, String filter) throws FileManagementException {
        File directory = new File(path);
        File destination = new File(destinationPath);
        if (!directory.isDirectory()) {
            throw new FileManagementException(String.format("File path %s is not a directory.", path));
        }
        // Same rule as moveDirectory: the destination may not be the source or lie below it.
        if ((destination.getAbsolutePath() + File.separator).startsWith(directory.getAbsolutePath() + File.separator)) {
            throw new FileManagementException(DEST_CANNOT_BE_SAME_AS_SOURCE_OR_SUB_FOLDER);
        }

        try {
            if (StringUtils.isBlank(filter)) {
                // false means file dates are not preserved on the copies.
                FileUtils.copyDirectory(directory, destination, false); //copy everything
            } else {
            	
                // With a filter, only files directly in path whose whole name matches are copied,
                // flat into destination; subfolders are not searched.
                Collection<File> files = FileUtils.listFiles(directory, new RegexFileFilter(filter), null);
                
                if (!files.isEmpty()) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            FileUtils.copyDirectoryToDirectory(file, destination);

                        } else {                        	
                            FileUtils.copyFileToDirectory(file, destination,false);                           
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new FileManagementException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void copyDirectory(String path, String destinationPath, String fileNameFilter, Boolean isSubFolderIncluded)
            throws FileManagementException {
        // isSubFolderIncluded is ignored here
        copyDirectory(path, destinationPath, fileNameFilter);
    }

    @Override
    public void ftpUploadFileOrDirectory(final String sourcePath,
                                 final String destinationPath,
                                 final String host,
                                 final String username,
                                 final String password,
                                 final String fileNamePattern) throws FileManagementException
    {
        try {
            logger.debug("Attempting do upload a ftp file from " + sourcePath + " to " + destinationPath + "with pattern " + fileNamePattern);
            FTPClientService ftpService = new FTPClientService(host, destinationPath, username, password);
            ftpService.upload(sourcePath, fileNamePattern);
            logger.debug("Uploaded ftp file from " + sourcePath + " to " + destinationPath + "with pattern " + fileNamePattern);
        } catch (IOException e) {
            throw new FileManagementException(this.getExceptionStringForHost(host, "ftp filtered uploading", e.getMessage()), e);
        }
    }

    @Override
    public void createSymbolicLink(String link, String target) throws FileManagementException {
        try {
            Path linkPath = Paths.get(link);
            Path targetPath = Paths.get(target);
            // The target must exist when the link is made; File.exists follows links, so a
            // dangling link as target counts as missing.
            if (!(targetPath.toFile().exists())) {
                throw new FileManagementException("Exception while creating symbolic link, " + target + " file not exists");
            }
            if (!Files.isSymbolicLink(linkPath)) {
	                // When the link path is an existing real folder, the link is placed inside it
	                // under the target's name, e.g. link /out and target /in/a.mxf become
	                // /out/a.mxf.
	                if (linkPath.toFile().isDirectory()) {
	                    String linkLocation = linkPath.toFile().getPath() + File.separator + targetPath.toFile().getName();
	                    linkPath = Paths.get(linkLocation);
	                }
            } 
                
           // An existing link at the final path is replaced. This runs after the folder redirect,
           // so it also covers a link already inside that folder.
           if (Files.isSymbolicLink(linkPath)) {
               Files.delete(linkPath);
           } 
           
           // A regular file or folder at the link path is never overwritten.
           if (linkPath.toFile().exists()) {
               throw new FileManagementException("Exception while creating symbolic link, " + link + " file already exists");
           } 
           
           // Missing parent folders of the link are created. A failed mkdirs is not reported here
           // and surfaces from createSymbolicLink.
           File linkParent = linkPath.toFile().getParentFile(); 
           if(linkParent != null && !linkParent.exists()) {
               linkParent.mkdirs();
           }
           // The link text is resolved from the link's own folder, but relativize starts from the
           // link path itself, so the first ".." is dropped next. Example: link /a/l/x and target
           // /a/t/x give ../../t/x, trimmed to ../t/x, which from /a/l reaches /a/t/x. Both paths
           // must be absolute or both relative, otherwise relativize throws an unchecked exception
           // that is not wrapped here.
           Path relativePath = linkPath.relativize(targetPath);
           Path relativeLinkTarget = relativePath.subpath(1,relativePath.getNameCount());
           Files.createSymbolicLink(linkPath,relativeLinkTarget);
       } catch (IOException e) {
           throw new FileManagementException(e.getMessage(), e);
       }
    }

    /**
     * This API copy a directory to another directory as a symbolic link
     *
     * @param sourceDirectory			source directory path with files to be copied as symbolic link to target location
     * @param targetDirectory			target directory path where the symbolic links will be created
     * @throws FileManagementException  if error occurred
     */
    @Override
    public void copyDirectoryContentAsSymbolicLink(String sourceDirectory, String targetDirectory) throws FileManagementException {
        File source = new File(sourceDirectory);
        File target = new File(targetDirectory);

        if (!source.isDirectory()) {
            throw new FileManagementException(String.format("File path %s is not a directory.", sourceDirectory));
        }
        // The target may not be the source or lie below it, using the same separator-suffixed
        // prefix test.
        if ((target.getAbsolutePath() + File.separator).startsWith(source.getAbsolutePath() + File.separator)) {
            throw new FileManagementException(DEST_CANNOT_BE_SAME_AS_SOURCE_OR_SUB_FOLDER);
        }

        // One link is made per direct entry of the source, files and folders alike, each pointing
        // at the entry's absolute path.
        File[] files = source.listFiles();
        if(files != null) {
            for (File file : files) {
                createSymbolicLink(targetDirectory + File.separator + file.getName(), file.getAbsolutePath());
            }
        }
    }

    // Remove a file, then recursively remove any empty parent directories.
    @Override
    public void deleteFileOrDirectoryAndEmptySubParent(String rootPath, String subPath) throws FileManagementException {
        // No safe-delete regex, so only the path and its empty parents are removed.
        deleteFileOrDirectoryAndEmptySubParent(rootPath, subPath, null);
    }

    /**
     * This methods removes a specified file, then recursively removes any empty sub parent directories (i.e. the directories created for storing
     * the specified file). In safe deletion mode, it also removes any matched regex files under the direct parent.
     * It will remove the folder or file recursively with the whole file tree.
     * @param rootPath Root path for the file to be deleted.
     * @param subPath Sub path for the file (the sub folders along with the file name) under root path.
     * @param safeDeleteFileFilterRegex Optional file name regex enabling safe deletion mode.
     * @throws FileManagementException If the root path exists but is not a directory
     */
    @Override
    public void deleteFileOrDirectoryAndEmptySubParent(String rootPath, String subPath, String safeDeleteFileFilterRegex) throws FileManagementException {
        printDebugLog("Removing path: rootPath=%s, subPath=%s", rootPath, subPath);
        File rootDir = new File(rootPath);

        // Exit early if the rootDir doesn't exist. Nothing to delete.
        if ( !rootDir.exists() ) {
            logger.warn(String.format(FORMAT_FILE_NOT_FOUND, rootPath));
            return;
        }

        if (!rootDir.isDirectory()) {
            throw new FileManagementException(String.format("File path %s is not a directory.", "rootPath=" + rootDir));
        }

        // rootPath and subPath are joined as text, so subPath must be relative to rootPath.
        String subFilePath = rootPath + FILE_SEPARATOR + subPath;
        File subPathFile = new File(subFilePath);
        // A subPath that no longer exists is neither file nor folder; deletion is skipped and the
        // empty-parent cleanup still runs.
        if(subPathFile.isFile()){ // Delete the file.
            try {
                java.nio.file.Files.delete(subPathFile.toPath());
            } catch (IOException e) {
                throw new FileManagementException("Cannot delete File: " + subPathFile, e);
            }
        } else if(subPathFile.isDirectory()){ // Delete the folder recursively.
            try {
                PathUtils.delete(subPathFile.toPath(), PathUtils.EMPTY_LINK_OPTION_ARRAY, PathUtils.EMPTY_DELETE_OPTION_ARRAY);
            } catch ( IOException e ) {
                throw new FileManagementException(e.getLocalizedMessage(), e);
            }
        }

        printDebugLog("Removed path: rootPath=%s, subPath=%s", rootPath, subPath);

        // Remove the matched file name under the direct parent folder of given subPath, if SafeDelete mode is enabled (i.e. safeDeleteFileFilterRegex is provided by request).
        if(StringUtils.isNotBlank(safeDeleteFileFilterRegex)){
            // Runs before the empty-folder pass, so files matched by the regex do not keep the
            // direct parent from being removed.
            deleteMatchedRegexFilesUnderParentFolder(rootPath, subPath, safeDeleteFileFilterRegex);
        }

        // Go backwards the sub parents of the file to delete any empty parent folders only.
        try {
            // Each listed folder under rootPath is removed only when empty, so a child must come
            // before its parent for a whole empty chain to go in one call. A folder still holding
            // anything stays.
            List<String> subParentPathList = Util.breakApartPath(subPath);
           for (String item : subParentPathList) {
                String absoluteSubPath = rootPath + File.separator + item;
                File absoluteSubPathFile = new File(absoluteSubPath);
                if( absoluteSubPathFile.isDirectory() && (absoluteSubPathFile).list().length < 1) {
                    printDebugLog("Removing empty parent folder: %s", absoluteSubPath);
                    Files.delete(absoluteSubPathFile.toPath());
                }
            }
        } catch ( Exception e ) {
            throw new FileManagementException(e.getLocalizedMessage(), e);
        }
    }

    public void deleteMatchedRegexFilesUnderParentFolder(String rootPath, String subPath, String safeDeleteFileFilterRegex) throws FileManagementException {
        // Only the direct parent of subPath is scanned, not its subfolders. Example: subPath
        // a/b/c.mxf scans rootPath/a/b. A subPath with no folder part, like c.mxf, has no parent,
        // and nothing is deleted.
        String subDirectParentPath = new File(subPath).getParent();

        if(subDirectParentPath != null){
            String absoluteDirectParentPath = rootPath + File.separator + subDirectParentPath;
            if(new File(absoluteDirectParentPath).exists()){
                try (Stream<Path> stream = Files.list(Paths.get(absoluteDirectParentPath))) {
                    Stream<File> fileStream = stream.map(Path::toFile);
                    fileStream.filter(f -> {
                                // The regex must match the whole file name; folders are never
                                // deleted here.
                                if (f.isFile() && f.getName().matches(safeDeleteFileFilterRegex)) {
                                    return true;
                                }
                                return false;
                            }).forEach(f -> {
                                printDebugLog("Deleting file with file name matching safeDeleteFileFilterRegex: filePath=%s, safeDeleteFileFilterRegex=%s", f.getAbsolutePath(), safeDeleteFileFilterRegex);
                                try {
                                    // A failed delete is logged and the remaining matches are
                                    // still tried.
                                    Files.delete(f.toPath());
                                } catch (IOException e) {
                                    logger.error("delete file " + f.getAbsolutePath(), e);
                                }
                            }
                    );
                } catch ( IOException e ) {
                    throw new FileManagementException(e.getLocalizedMessage(), e);
                }
            }
        }
    }

    @Override
    public long fetchFileLastModifiedTimestamp(String path) throws FileManagementException {
        logger.debug("Getting File last modified timestamp: " + path);
        File file = new File(path);

        if (!file.exists() ) {
            throw new FileManagementException("File with path=" + path + " does not exist.");
        }

        logger.info("Got last modified timestamp for File: " + file.getAbsolutePath());
        return file.lastModified();
    }

    /**
     * This method will create folder(s) and file(s) with same folder(s) structure but with a new destination path provided
     *
     * @param srcList         a list of file paths that will be created (copied) in the new destination folder
     * @param destList        a list of file(s) paths in the new destination folder to be moved to(copied)
     */
    @Override
    public void createFoldersAndMoveFiles(List<String> srcList, List<String> destList) throws FileManagementException {

        // All destination folders are created before any copy, and any failure rolls back through
        // removePaths before rethrowing.
        for (String dest : destList) {
            try {
            	Path path = Paths.get(dest);
                this.createDirectory(path.getParent().toString());
            
            } catch (Exception e) {
                logger.error("Failed to create directory for : " + dest, e);
                removePaths(destList);
                throw new FileManagementException("Failed to create directory for : " + dest, e);
            }
        }

        // srcList and destList are paired by index; destList needs at least as many entries as
        // srcList.
        for (int i = 0; i < srcList.size(); ++i) {
            String src = srcList.get(i);
            String dest = destList.get(i);
            try {
                this.copyFile(src, dest);
            } catch (Exception e) {
                logger.error("Failed to copy file: " + src + " to: " + dest, e);
                // The rollback deletes the copies made so far, then removes destination parent
                // folders that are left empty.
                for (int j = 0; j < i; ++j) {
                    try {
                        Files.deleteIfExists(Paths.get(destList.get(j)));
                    } catch (IOException ex) {
                        logger.error("Failed to delete copied file : " + destList.get(j), ex);
                    }
                }
                removePaths(destList);
                throw new FileManagementException("Failed to copy file: " + src + " to: " + dest, e);
            }
        }

        // delete source files
        for (String pathStr: srcList) {

            // Sources are deleted only after every copy succeeded. Deletion failures are only
            // logged, and the copies are kept.
            if (pathStr == null) {
                throw new FileManagementException("Source cannot be null. ");
            }

            Path path = Paths.get(pathStr).toAbsolutePath();
            // Same split as in removeFilesAndEmptyParentDirs; no safe-delete regex is applied
            // here.
            Path rootPath = ConfiguredAssetFolderHelper.getInstance().getRootPath(path);
            Path subPath = ConfiguredAssetFolderHelper.getInstance().getSubPath(path, rootPath);
            try {
                this.deleteFileOrDirectoryAndEmptySubParent(rootPath.toString(), subPath.toString());
            } catch (Exception e) {
                logger.error("Failed to delete file " + path + ", error: " + e.getMessage(), e);
            }
        }
    }

    private void removePaths(Collection<String> pathList) {

        pathList.forEach(path ->{
            try {
            	Path p = Paths.get(path);
                // Only an empty parent folder is removed, so files already there are kept. A
                // failure is logged and the other paths are still tried.
                Path parent = p.getParent();
                if (parent != null && Files.isDirectory(parent)) {
                    try (Stream<Path> entries = Files.list(parent)) {
                        if (!entries.findAny().isPresent()) {
                            Files.delete(parent);
                        }
                    }
                }
            } catch ( IOException e) {
                logger.error("Failed to delete directory : " + path, e);
            }
        } );

    }

    private List<AbstractSANFile> toSanFileList(boolean addProperties, File... files) {

        List<AbstractSANFile> list = new ArrayList<AbstractSANFile>(files.length);
        for ( File file : files ) {
            AbstractSANFile sanFile;
            // Anything that is not a regular file, including a missing path, is reported as a
            // folder. Folders always get their child folder count, even without addProperties, and
            // an unreadable folder counts 0.
            if ( file.isFile() ) {
                sanFile = new SANFile();
                if ( addProperties ) {
                    // Length is filled in for files only, and only with addProperties.
                    sanFile.setLength(file.length());
                }
            } else {
                sanFile = new SANFolder();
                File[] folders = file.listFiles(File::isDirectory); 
                ((SANFolder)sanFile).setChildFolderCount( ( folders == null ? 0 : folders.length ) );
            }

            if ( addProperties ) {
                sanFile.setLastModified(file.lastModified());
            }
            
            sanFile.setName(file.getName());
            sanFile.setAbsolutePath(file.getAbsolutePath());
            list.add(sanFile);
        }

        return list;
    }

    /**
     * Read content of the TAR file.
     * <p>
     * @param tarFullPathFileName The Tar full path file name
     * @param fileNamePatternToRead The file name pattern identifies what needs to be read.
     *                              If the file name does not match the pattern, it will not be opened.
     * @return Map of file name enclosed in the tar itself to the file content.
     * The content is returned as a String for easier manipulation.
     */
    @Override
    public Map<String, String> readTar(String tarFullPathFileName, String fileNamePatternToRead) throws IOException {
        try(TarArchiveInputStream inputStream = new TarArchiveInputStream(new FileInputStream(tarFullPathFileName))){
            Map<String, String> fileMap = new HashMap<>();
            TarArchiveEntry entry;
            while ((entry = inputStream.getNextTarEntry()) != null) {
                String content = null;
                // The pattern must match the whole entry name, folder part included.
                if (entry.getName().matches(fileNamePatternToRead)) {
                    // Reads only the current entry's bytes, decoded as UTF-8.
                    content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                }
                // Every entry is listed; entries that do not match map to null. A repeated name
                // keeps the last entry's value.
                fileMap.put(entry.getName(), content);
            }
            return fileMap;
        }
    }
}
