/*
 * Reads the serialized process logs kept for one id in the directory that Directories gives under
 * root. If that directory holds a file named after the id with a .zip suffix, ZipUtil answers the
 * request. Otherwise each loose file is turned into a ProcessLog by its own Deserializer, and
 * files it returns null for are dropped. Every public method first checks that the directory
 * exists, and both getLogs variants log and swallow any failure and return an empty list.
 */
package com.sysavio.workflow.log.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.logging.log.ProcessLog;

public class FileLogReader  {
	private static final Logger LOGGER = Logger.getLogger(LogReader.class);
	private String root;
	
	public FileLogReader(String root) {
		this.root = root;
	}

	/**
	 * Counts by file name alone through LogReaderFilenameFilter, so loose files are never opened,
	 * and a file that would deserialize to null still counts.
	 */
	public int count(long id, Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds) {
		if (!hasLogs(id)) return 0;

		File dir = Directories.directoryFor(root, id);
		int count = 0;
		if (zipFile(id).exists()) {
			count = ZipUtil.count(zipFile(id), types, nodeIds);
		} else {
			String[] files = dir.list(new LogReaderFilenameFilter(getSimpleNameList(types), nodeIds));
			count = files.length;
		}  
		return count;
	}

	/**
	 * Sorts all logs by ascending id before filtering. It keeps a log only when its exact class is
	 * in types, so a subclass of a listed type is dropped.
	 */
	public List<ProcessLog> getLogs(long id, Collection<Class<? extends ProcessLog>> types) {
		if (!hasLogs(id)) return Collections.emptyList();

		List<ProcessLog> list = new ArrayList<>();
		try {
			if (zipFile(id).exists()) {
				list = ZipUtil.read(zipFile(id));
			} else {
				list = read(id);
			}
			sort(list);
			Iterator<ProcessLog> i = list.iterator();
			while (i.hasNext()) {
				ProcessLog log = i.next();
				if (!types.contains(log.getClass())) i.remove();
			}
			return list;
		} catch (Throwable t) {
			LOGGER.warn("Failed to read logs for ["+id+"]", t);
		}

		return Collections.emptyList();
	}

	/**
	 * Unlike the other getLogs, ordering and paging here rest on file names, not on log ids.
	 */
	public List<ProcessLog> getLogs(long id, Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds, int start, int count, boolean descending) {
		if (!hasLogs(id)) return Collections.emptyList();

		List<ProcessLog> list = new ArrayList<>();
		try {
			if (zipFile(id).exists()) {
				list = ZipUtil.read(zipFile(id), types, nodeIds, start, count, descending);
			} else {
				list = read(id, types, nodeIds, start, count, descending);
			}
			return list;
		} catch (Throwable t) {  
			LOGGER.warn("Failed to read logs for ["+id+"]", t);
		}             
		return Collections.emptyList();
	}

	public static List<String> getSimpleNameList(Collection<Class<? extends ProcessLog>> types) {
		List<String> simpleNameList = new ArrayList<String>();
		Iterator<Class<? extends ProcessLog>> iterator = types.iterator();
		while(iterator.hasNext()) {
			Class<? extends ProcessLog> log = iterator.next(); 
			simpleNameList.add(log.getSimpleName());
		}
		return simpleNameList;
	}

	private List<ProcessLog> read(long id) {
		File[] files = Directories.directoryFor(root, id).listFiles();
		if (files.length==0) return Collections.emptyList();
		List<ProcessLog> list = new ArrayList<>();
		for (File file : files) {
			ProcessLog log = new Deserializer(file).deserialize();
			if (log != null) list.add(log);
		}
		return list;
	}                           

	private List<ProcessLog> read(long id, Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds, int start, int count, boolean descending) {
		File[] files = Directories.directoryFor(root, id).listFiles(new LogReaderFilenameFilter(getSimpleNameList(types), nodeIds));
		if (files.length==0) return Collections.emptyList();

		sort(files, descending);
		List<ProcessLog> list = new ArrayList<>();
		// Clamps the page to the end of the array. With 10 files, start 8 and count 5, 10 - 8 = 2
		// < 5, so end is 10. With start 2 and count 3, end is 5. A start past the end makes
		// copyOfRange throw, which getLogs catches.
		int end = files.length - start < count ? files.length : start + count;
		for (File file : Arrays.copyOfRange(files, start, end)) {    
			ProcessLog log = null;
			if (file != null ) {
				log  = new Deserializer(file).deserialize();
			}
			if (log != null) list.add(log);
		}
		return list;
	}

	private void sort(List<ProcessLog> list) {
		Collections.sort(list, new Comparator<ProcessLog>() {
			public int compare(ProcessLog o1, ProcessLog o2) {
				return Long.compare(o1.getId(), o2.getId());
			}
		});
	}
	
	private void sort(File[] files, boolean descending) {
		// files are ordered by name only, without reading their contents
		if (descending) Arrays.sort(files, new Comparator<File>() {
			public int compare(File file1, File file2) {
				return file2.getName().compareTo(file1.getName());
			}
		});
		else Arrays.sort(files, new Comparator<File>() {
			public int compare(File file1, File file2) {
				return file1.getName().compareTo(file2.getName());
			}
		});
	} 

	private File zipFile(long id) {
		return new File(Directories.directoryFor(root, id), id + ".zip");
	}

	/**
	 * listFiles in read returns null for a path that is not a directory, so this check must come
	 * first.
	 */
	private boolean hasLogs(long id) {
		File f = Directories.directoryFor(root, id);
		return f.exists() && f.isDirectory();
	}
}
