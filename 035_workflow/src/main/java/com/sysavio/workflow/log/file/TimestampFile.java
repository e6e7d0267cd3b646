package com.sysavio.workflow.log.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 *
 * This stores a timestamp in the filename.
 * 
 */
public class TimestampFile {

	/**
	 * Gets the highest timestamp based on the file name.  
	 * 
	 * @param dir
	 * @param filePrefix
	 */
	public static long getMostRecentTimestamp(File dir, final String filePrefix) {
		// The timestamp is the name after the prefix: with prefix "ts", file "ts1700" gives 1700.
		// Returns 0 when no file matches. A matching name with a non-numeric suffix makes
		// parseLong throw.
		File[] files = getSortedFiles(dir, filePrefix);
		if ( files.length > 0 ) {
			// Name order equals numeric order only while all timestamps have the same number of
			// digits.
			File lastFile = files[files.length - 1];
			return Long.parseLong(lastFile.getName().substring(filePrefix.length()));
		}
		return 0;
	}
	
	
	/**
	 * Creates a new file with the filePrefix + time.  It also deletes any older files.
	 *  
	 * @param dir
	 * @param filePrefix
	 * @param time
	 */
	public static void setMostRecentTimestamp(File dir, final String filePrefix, long time) {
		// The new file is created before older ones are deleted, so a matching file exists
		// throughout. If time sorts before an existing file, the new file is the one deleted.
		File file = new File(dir, filePrefix + time);
		try {
			FileOutputStream fout = new FileOutputStream(file, false);
			fout.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		deletePreviousFiles(dir, filePrefix);
	}
	
	/**
	 * Deletes all files except the last one (ordered by name).
	 * 
	 * @param dir
	 * @param filePrefix
	 */
	private static void deletePreviousFiles(File dir, final String filePrefix) {
		File[] files = getSortedFiles(dir, filePrefix);
		
		for ( int index = 0; index < files.length - 1; index++ ) {
			files[index].delete();
		}
	}
	
	/**
	 * Lists the files in dir starting with filePrefix, sorted by name.
	 */
	private static File[] getSortedFiles(File dir, final String filePrefix) {
		// A null or missing directory throws. When listFiles returns null, an empty array is
		// returned instead.
		if ((dir == null) || !dir.exists()) {
			throw new IllegalArgumentException("Invalid directory "+dir);
		}
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(filePrefix);
			}
		});
		
		if (files == null) {
			return new File[0];
		}
		
		if ( files.length > 0 ) {
			Arrays.sort(files);
		}
		return files;
	}
}
