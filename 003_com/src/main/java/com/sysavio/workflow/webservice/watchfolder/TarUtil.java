package com.sysavio.workflow.webservice.watchfolder;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * This is a helper class which manages the tar file as a mountable archive
 */
public class TarUtil {

	/**
	 * logger
	 */
	private static final Logger logger = Logger.getLogger(TarUtil.class);

	/**
	 * instance of the object
	 */
	private static TarUtil _instance = null;

	/**
	 * Private constructor
	 */
	private TarUtil() {
		// This sets the JVM-wide default, so every TrueZIP File created anywhere afterwards treats
		// recognised archive files as directories.
		File.setDefaultArchiveDetector(ArchiveDetector.ALL);
	}

	/**
	 * Singleton instance retriever
	 * 
	 * @return
	 */
	public static synchronized TarUtil getInstance() {
		// Lazily created. The synchronized method keeps concurrent callers on one instance.
		if (_instance == null) {
			_instance = new TarUtil();
		}
		return _instance;
	}

	/**
	 * returns the list of members under the file path
	 * 
	 * @param filePath
	 * @return
	 */
	public String[] list(String filePath) {
		File file = new File(filePath);
		// Null when the path is neither a directory nor a recognised archive.
		String[] filesList = file.list();
		unmount(filePath);
		return filesList;
	}

	/**
	 * prints the list of members directly under the TAR file
	 * 
	 * @param filePath
	 */
	public void printList(String filePath) {
		File file = null;
		file = new File(filePath);
		// A path that cannot be listed gives null, so the loop below needs a listable path.
		String[] members = file.list();
		logger.debug("Members of the " + file.getName() + " are: ");
		for (String memberName : members) {
			logger.debug(memberName);
		}
		unmount(filePath);
	}

	/**
	 * unpack the TAR into the given directory path
	 * 
	 * @param filePath
	 * @param outputDirectory
	 */
	public void unpack(String filePath, String outputDirectory) {
		// Copies all members recursively, then releases the archive.
		boolean copied = new File(filePath).copyAllTo(new File(outputDirectory));
		unmount(filePath);
		if (!copied) {
			throw new IllegalStateException("Unpacking " + filePath + " into " + outputDirectory + " did not complete");
		}
	}

	/**
	 * returns the inputstream corresponding to the file path specified
	 * 
	 * @param filePath
	 * @return
	 * @throws FileNotFoundException
	 */
	public InputStream getInputStream(String filePath)
			throws FileNotFoundException {
		return new FileInputStream(filePath);
	}

	/**
	 * unmounts the tar file
	 * 
	 * @param filePath
	 */
	public void unmount(String filePath) {
		logger.debug("Unmounting " + filePath);

		File file = new File(filePath);
		// Only a top-level archive that opens as a directory is unmounted. Nested archives and
		// non-archives are skipped, and unmount failures are only logged as warnings.
		if (file.isArchive() && file.getEnclArchive()==null && file.isDirectory()) {
			try {
				File.umount(file);
			} catch (Exception ex) {
				logger.warn("Exception while unmounting file: " + filePath, ex);
			}
		}
	}
}
