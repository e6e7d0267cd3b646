/*
 * Reads serialized process logs stored as entries of a single zip file, each entry named like a
 * log file so that LogReaderFilenameFilter's pattern can select it by type and node id. count and
 * the paged read filter entry names; the paged read then sorts them by name and slices a window
 * before deserializing, while the plain read deserializes every entry. A zero-length file and any
 * IOException both yield 0 or an empty list.
 */
package com.sysavio.workflow.log.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.jbpm.logging.log.ProcessLog;

public class ZipUtil {

	public static final String EXTENSION = ".zip";
	private static final int NO_DATAS = 0;
	private static final Logger LOGGER = Logger.getLogger(ZipUtil.class);

	private ZipUtil() {
		super();
	}

	public static int count(File zip, Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds) {
		// An empty file is answered with 0 without opening it.
		if(zip.length() == NO_DATAS) return NO_DATAS;
		try( ZipFile zf = new ZipFile(zip) ) {
			List<ZipEntry> zipFiles = new ArrayList<ZipEntry>(Collections.list(zf.entries()));
			List<ZipEntry> zipEntryList = filterFileName(FileLogReader.getSimpleNameList(types), nodeIds, zipFiles);
			return zipEntryList.size();
		}catch (IOException ioe){
			LOGGER.warn("Failed to count logs from [" + zip.getName() + "]", ioe);
			return  NO_DATAS;
		}
	}

	public static List<ProcessLog> read(File zip) {
		if(zip.length() == NO_DATAS) return Collections.<ProcessLog>emptyList();
		List<ProcessLog> list = new ArrayList<ProcessLog>();
		try( ZipFile zf = new ZipFile(zip) ) {
			for(ZipEntry entry : Collections.list(zf.entries())) {
				InputStream is = zf.getInputStream(entry);
				// Entries that deserialize to null are skipped, so the list can be shorter than
				// the entry count.
				ProcessLog obj = new Deserializer(entry.getName(), is).deserialize();
				if(obj != null) {
					list.add(obj);
				}
				is.close();
			}
			return list;
		}catch (IOException ex) {
			LOGGER.warn("Failed to read logs from [" + zip.getName() + "]", ex);
			return Collections.<ProcessLog>emptyList();
		}
	}

	public static List<ProcessLog> read(File zip, Collection<Class<? extends ProcessLog>> types,
			Set<Long> nodeIds, int start, int count, boolean descending) {
		if(zip.length() == NO_DATAS) return Collections.<ProcessLog>emptyList();
		List<ProcessLog> list = new ArrayList<ProcessLog>();
		try( ZipFile zf = new ZipFile(zip) ) {
			List<ZipEntry> zipEntryList = filterFileName(FileLogReader.getSimpleNameList(types), nodeIds, new ArrayList<ZipEntry>(Collections.list(zf.entries())));
			sort(zipEntryList, descending);
			// end is capped at the entry count: with 10 entries, start 8 and count 5 leave a
			// remainder of 2, so end is 10 and two logs return; start 2, count 3 gives end 5.
			// start must not exceed the number of matching entries, or subList throws an
			// IndexOutOfBoundsException that the IOException catch does not cover.
			int end = (zipEntryList.size() - start) < count ? zipEntryList.size() : start + count;
			for(ZipEntry entry : zipEntryList.subList(start, end)) {
				InputStream is = zf.getInputStream(entry);
				ProcessLog log = new Deserializer(entry.getName(), is).deserialize();
				if(log != null) {
					list.add(log);
				}
				is.close();
			}
			return list;
		}catch (IOException ex) {
			LOGGER.warn("Failed to read logs from [" + zip.getName() + "]", ex);
			return Collections.<ProcessLog>emptyList();
		}
	}

	public static String getZipFileName(File dir) {
		// The zip sits inside the folder it is named after: /logs/123 gives /logs/123/123.zip.
		return dir.getAbsolutePath() + File.separator + dir.getName() + EXTENSION;
	}

	private static List<ZipEntry> filterFileName(List<String> typeNames, Set<Long> nodeIds, List<ZipEntry> zipEntries) {
		List<ZipEntry> zipEntryList = new ArrayList<ZipEntry>();
		for(ZipEntry entry : zipEntries) {
			Pattern pattern = Pattern.compile(LogReaderFilenameFilter.getLogReaderFilenameRegex(typeNames), Pattern.CASE_INSENSITIVE);
	        Matcher matcher = pattern.matcher(entry.getName());
			// The anchored pattern matches at most once, so each entry is added at most once.
			while(matcher.find()) {
				if(nodeIds.contains(Long.parseLong(matcher.group(1)))) {
					zipEntryList.add(entry);
		        }
			}
		}
		return zipEntryList;
	}

	private static void sort(List<ZipEntry> zipEntries, boolean descending){
		if(descending){
			Collections.sort(zipEntries, new Comparator<ZipEntry>() {
				@Override
				public int compare(ZipEntry file1, ZipEntry file2) {
					// Plain String order compares digits character by character, so -10- sorts
					// before -9- when the prefixes match.
					return file2.getName().compareTo(file1.getName());
				}
			});
		}else{
			Collections.sort(zipEntries, new Comparator<ZipEntry>() {
				@Override
				public int compare(ZipEntry file1, ZipEntry file2) {
					return file1.getName().compareTo(file2.getName());
				}
			});
		}

	}

}
