/*
 * Lists a local directory on each poll and returns one FileInfo per entry, keyed by entry name,
 * for its DirectoryMonitor base class to use. A missing or unlistable directory gives an empty map
 * and a warning.
 */
package com.sysavio.workflow.webservice.watchfolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class LocalDirectoryMonitor extends DirectoryMonitor
{
	private static final Logger logger = Logger.getLogger(LocalDirectoryMonitor.class);
	String path;
	
	public LocalDirectoryMonitor(String path, Set<WPFileFilter> fileFilters, Processor processor)
	{
		super(fileFilters, processor);
		this.path = path;
		logger.debug(
				"Local Directory Monitor constructor called | path: " + path);
	}

	@Override
	protected Map<String, FileInfo> getFiles() {
		logger.debug("Local Directory Monitor's getFiles()");	
		Map<String, FileInfo> files = new HashMap<String,FileInfo>();
		File directory = new File(path);
		if(!directory.exists()) {
			logger.warn("Directory with path: " + path + " does not exist");
			return files;
		}
		// listFiles returns null when the path is not a directory or an I/O error occurs, so both
		// cases also give an empty map.
		File[] entries = directory.listFiles();
		if(entries == null) {
			logger.warn("Directory with path: " + path + " could not be listed");
			return files;
		}
		for(File file: entries) {
			// Subdirectories are listed too. Names are unique within one directory, so no entry
			// overwrites another.
			files.put(file.getName(), getFileInfo(file));
		}		
		return files;
	}
	
	private FileInfo getFileInfo(File file) {
		// Size and modification time are read at listing time. File returns 0 for both if the
		// entry vanished in between.
		return new FileInfo(file.getName(), file.length(), file.lastModified(), file.getAbsolutePath());
	}

}
