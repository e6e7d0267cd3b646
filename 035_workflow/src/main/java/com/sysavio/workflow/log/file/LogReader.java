/*
 * Reads serialized process logs for a job, either from the job's zip archive or, when there is
 * none, from the individual files in the job's directory. Each public reader first looks for
 * <id>.zip inside Directories.directoryFor(root, id). If it exists the work goes to ZipUtil;
 * otherwise the loose files are listed and deserialized. Type and node filtering is done on file
 * or entry names through LogReaderFilenameFilter's regex, except in the unpaged getLogs, which
 * filters the deserialized objects by class. Failures are caught and logged, and become an empty
 * list or a zero count.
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

public class LogReader {

	/**
	 * Base directory handed to Directories.directoryFor to locate each job's log directory.
	 */
	private String root;

	public LogReader(String root) {
		this.root = root;
	}

	public int count(long id, final Class<? extends ProcessLog> type,
			final Set<Long> nodes) {
		// Wraps the single type in a one-element list, an anonymous ArrayList subclass, and
		// delegates to the collection overload.
		return count(id, new ArrayList<Class<? extends ProcessLog>>() {
			{
				add(type);
			}
		}, nodes);
	}

	public int count(long id, Collection<Class<? extends ProcessLog>> types,
			Set<Long> nodeIds) {

		File dir = Directories.directoryFor(root, id);
		int count = 0;

		try {
			// An existing archive takes precedence; loose files are counted only when no zip is
			// present.
			if (zipFile(id).exists()) {
				count = ZipUtil.count(zipFile(id), id, types, nodeIds);
			} else {
				String[] files = dir.list(new LogReaderFilenameFilter(
						LogReader.getSimpleNameList(types), nodeIds));
				// Counts only names the filter accepts, e.g. with types [StartLog] and nodes {42},
				// a file named "a-42-StartLog" counts while "a-7-StartLog" does not.
				count = files.length;
			}
		} catch (Throwable t) { // :(
			// Any failure, including a directory whose list call yields null, is logged and leaves
			// count at 0.
			Logger.getLogger(LogReader.class).warn(
					"Failed to read logs for [" + id + "]", t);
		}

		return count;
	}

	public List<ProcessLog> getLogs(long id,
			final Class<? extends ProcessLog> type) {
		return getLogs(id, new ArrayList<Class<? extends ProcessLog>>() {
			{
				add(type);
			}
		});
	}

	public List<ProcessLog> getLogs(long id,
			final Class<? extends ProcessLog> type, final Set<Long> nodes,
			int offset, int limit, boolean descending) {
		return getLogs(id, new ArrayList<Class<? extends ProcessLog>>() {
			{
				add(type);
			}
		}, nodes, offset, limit, descending);
	}

	public List<ProcessLog> getLogs(long id,
			Collection<Class<? extends ProcessLog>> types) {
		List<ProcessLog> list = new ArrayList<ProcessLog>();

		try {
			if (zipFile(id).exists()) {
				list = ZipUtil.read(zipFile(id));
			} else {
				list = read(id);
			}

			// Sorting by log id happens before type filtering, and iterator removal keeps the
			// relative order, so the result stays in ascending id order.
			sort(list);

			Iterator<ProcessLog> i = list.iterator();
			while (i.hasNext()) {
				ProcessLog log = i.next();
				// Compares the exact runtime class, so a subclass of a requested type is dropped;
				// node ids play no part in this overload.
				if (!types.contains(log.getClass())) {
					i.remove();
				}
			}

		} catch (Throwable t) { // :(
			Logger.getLogger(LogReader.class).warn(
					"Failed to read logs for [" + id + "]", t);
			// Replaces any partly built list with an immutable empty one, so callers must not add
			// to the result.
			list = Collections.emptyList();
		}
		return list;
	}

	/**
	 * Gets filtered log entries for the given job id, with pagination
	 * 
	 * @param id
	 *            Job ID
	 * @param types
	 *            Log types to filter
	 * @param nodeIds
	 *            Nodes to filter by
	 * @param offset
	 *            Index of the first entry to return
	 * @param limit
	 *            Maximum number of entries to return
	 * @param descending
	 *            Whether entries are ordered by filename in descending order
	 * @return List of process logs
	 */
	public List<ProcessLog> getLogs(long id,
			Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds,
			int offset, int limit, boolean descending) {
		List<ProcessLog> list = new ArrayList<ProcessLog>();

		try {
			// Filtering and paging happen on names before deserialization, so only the requested
			// page is read.
			if (zipFile(id).exists()) {
				list = ZipUtil.read(zipFile(id), types, nodeIds, offset, limit,
						descending);
			} else {
				list = read(id, types, nodeIds, offset, limit, descending);
			}
		} catch (Throwable t) { // :(
			Logger.getLogger(LogReader.class).warn(
					"Failed to read logs for [" + id + "]", t);
			list = Collections.emptyList();
		}

		return list;
	}

	/**
	 * Collects the simple names of the given log classes. Used for creating
	 * filename filters.
	 * 
	 * @param types
	 *            Log Classes
	 * @return List of strings
	 */
	public static List<String> getSimpleNameList(
			Collection<Class<? extends ProcessLog>> types) {
		// Order follows the collection's iterator; the names become the alternation inside
		// LogReaderFilenameFilter's regex.
		List<String> simpleNameList = new ArrayList<String>();
		Iterator<Class<? extends ProcessLog>> iterator = types.iterator();

		while (iterator.hasNext()) {
			Class<? extends ProcessLog> log = iterator.next();
			simpleNameList.add(log.getSimpleName());
		}
		return simpleNameList;
	}

	private List<ProcessLog> read(long id) {
		File dir = Directories.directoryFor(this.root, id);
		File[] files = dir.listFiles();
		// An empty directory short-circuits with an immutable empty list.
		if (files.length == 0) {
			return Collections.emptyList();
		}
		List<ProcessLog> list = new ArrayList<ProcessLog>();
		for (File file : files) {
			// Files that deserialize to null are skipped, so the list can be shorter than the
			// directory listing.
			ProcessLog log = new Deserializer(file).deserialize();
			if (log != null) {
				list.add(log);
			}
		}
		return list;
	}

	private List<ProcessLog> read(long id,
			Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds,
			int offset, int limit, boolean descending) {
		File dir = Directories.directoryFor(this.root, id);
		File[] files = dir.listFiles(new LogReaderFilenameFilter(
				LogReader.getSimpleNameList(types), nodeIds));
		if (files.length == 0) {
			return Collections.emptyList();
		}

		sort(files, descending); // Need to sort array before operating with
									// offsets.

		List<ProcessLog> list = new ArrayList<ProcessLog>();
		// Worked example: 10 matching files, offset 8, limit 5 gives 10-8=2 < 5, so endIndex is 10
		// and entries 8 and 9 are returned; offset 2, limit 3 gives 8 < 3 false, so endIndex is 5.
		int endIndex = files.length - offset < limit ? files.length : offset
				+ limit; // Ignore limit if sublist would cause an exception
		// Offsets count positions in name order, not log ids.
		for (File file : Arrays.copyOfRange(files, offset, endIndex)) {
			ProcessLog log = null;
			if (file != null) {
				log = new Deserializer(file).deserialize();
			}

			if (log != null) {
				list.add(log);
			}
		}
		return list;
	}

	private void sort(List<ProcessLog> list) {
		Collections.sort(list, new Comparator<ProcessLog>() {
			@Override
			public int compare(ProcessLog o1, ProcessLog o2) {
				// Long.compare avoids the overflow that subtracting large ids could cause.
				return Long.compare(o1.getId(), o2.getId());
			}
		});
	}

	/**
	 * Names compare as strings, so "x-10" sorts before "x-9"; numeric order only holds when the
	 * numbers have equal width.
	 */
	private void sort(File[] files, boolean descending) {
		if (descending) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					return o2.getName().compareTo(o1.getName()); // reversed o1<
																	// >o2
				}
			});
		} else {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
		}
	}

	private File zipFile(long id) {
		// The archive is named after the job id and lives in the same directory as the loose
		// files.
		return new File(Directories.directoryFor(root, id), id + ".zip");
	}
}
