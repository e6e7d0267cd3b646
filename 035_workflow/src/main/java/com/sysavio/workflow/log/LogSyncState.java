package com.sysavio.workflow.log;

import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.file.Deserializer;
import com.sysavio.workflow.log.file.Directories;
import com.sysavio.workflow.log.file.FileNameMatcher;
import com.sysavio.workflow.log.file.LogFileNames;
import com.sysavio.workflow.log.file.TimestampFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * File-based data structure that represents the state of the log syncing.
 * Log files exist per workflow (work order).
 * The log sync job gets a list of workflows ids updated since the last successful run.
 * Each workflow is synced from the log to the database.
 * The sync includes multiple steps:
 *   1.  Select all work orders where lastupdated between last successful run - offset and current time + offset, where OFFSET is to ensure no race conditions between workflow engine updates and processing and log syncs
 *   2.  The window and the selected work order ids are written to files.
 *   3.  Partition and distribute the work orders amongst several threads.
 *   4.  Each thread appends the ids of the work orders it processed to its own file.
 *   5.  After the sync job completes, the completion time is recorded and the window, work order and thread files are deleted.
 * 
 * In the event of a failure to complete, the next sync job reuses the stored window and processes only the work orders
 * that are not listed in the thread files.
 */
public class LogSyncState {
	private static final String WINDOW_FILE = "window"; // File that contains the window start and end times to run the sync
	/**
	 * Prefix passed to TimestampFile; the stored time is the windowEnd of the last completed run.
	 */
	private static final String LAST_SUCCESS_FILE = "last_"; // Used to determine the last successful running time
	private static final String MASTER_ID_FILE = "masterIds"; // File that contains all pending master token ids (that haven't been completely processed)
	private static final String THREAD_ID_FILE = "thread_"; // File that contains the work order ids written by a given thread

	private static final Logger LOGGER = Logger.getLogger(LogSyncState.class);
	
	private File dir;

	public LogSyncState(String dirPath) {
		dir = new File(dirPath);
	}

	/**
	 * Performs initial setup if necessary.  Returns true if init performed
	 * @return
	 */
	public boolean performInit() {
		// 0 means no completed run is recorded. The first window then starts at the current time.
		if (getLastSuccessfulRunTime() == 0) {
			setSyncComplete(System.currentTimeMillis());
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the previous execution completed.
	 * @return
	 */
	public boolean lastRunWasSuccessful() {
		long lastSuccess = getLastSuccessfulRunTime();
		long[] window = getWindow();
		// Also counts as successful when the window ended at or before the last success. Example:
		// window [100, 200] with last success 200 means the run finished but the window file was
		// not deleted.
		return window == null || window[1] <= lastSuccess; 
	}
	
	/**
	 * Returns the time recorded for the last successful run
	 * @return 0 if no successful run found
	 */
	public long getLastSuccessfulRunTime() {
		return TimestampFile.getMostRecentTimestamp(dir, LAST_SUCCESS_FILE);
	}

	/**
	 * Persists all status information when a sync job is finished.
	 */
	public void setSyncComplete(long time) {

		// The timestamp is written before the files are deleted. A crash in between leaves a
		// window that already ends at or before last success, which lastRunWasSuccessful treats as
		// done.
		TimestampFile.setMostRecentTimestamp(dir, LAST_SUCCESS_FILE, time);
		// A null finder skips the DB recheck of each thread file's last id.
		Set<Long> pendingIds = getPendingIds(null, 0, 0); // Returns a list of work orders pending to be processed.  This should be an empty set!
		if (!pendingIds.isEmpty()) {
			LOGGER.warn("Sync complete but pending "+pendingIds.size()+" work orders.");
		}
		
		File fWindow = new File(dir, WINDOW_FILE);
		fWindow.delete();
		File fMaster = new File(dir, MASTER_ID_FILE);
		fMaster.delete();
		deleteThreadFiles();
	}

	/**
	 * Returns the current window start and end time.  If no current execution, return null
	 * @return
	 */
	public long[] getWindow() {
		File fWindow = new File(dir, WINDOW_FILE);
		if (!fWindow.exists()) {
			return null;
		}
		BufferedReader br = null;
		long start = 0, end = 0;
		try {
			br = new BufferedReader(new FileReader(fWindow));
			// A missing or non-numeric line yields null, the same as no run in progress.
			start = Long.parseLong(br.readLine());
			end =  Long.parseLong(br.readLine());
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		return new long[] { start, end };
	}

	/**
	 * Writes the windows file containing the current to and from dates needed for the current execution
	 * @param start
	 * @param end
	 */
	public void setWindow(long start, long end) {
		File fWindow = new File(dir, WINDOW_FILE);
		PrintWriter pw = null;
		try {
			if (fWindow.exists())
				fWindow.delete();
			pw = new PrintWriter(new FileWriter(fWindow));
			pw.println(start);
			pw.println(end);
		} catch (Exception e) {
			// Nothing we can do to prevent a total failure
			throw new RuntimeException(e);
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		}
	}

	/**
	 * When the list of work orders to sync are determined, persist them in a file.
	 * @param ids -- work order ids to be processed
	 */
	public void setMasterIds(List<Long> ids) {
		File file = new File(dir, MASTER_ID_FILE);
		setIds(file, ids);
	}


	/**
	 * Writes the set of work orders to file
	 * @param file
	 * @param ids work order ids to persist to file 
	 */
	private void setIds(File file, List<Long> ids) {
		// An empty list writes no file and leaves any existing file untouched.
		if (ids.isEmpty()) {
			return;
		}
		PrintWriter pw = null;
		try {
			if (file.exists())
				file.delete();
			pw = new PrintWriter(new FileWriter(file));
			Iterator<Long> it = ids.iterator();
			Long next;
			while (it.hasNext()) {
				next = it.next();
				pw.println(next);
			}
		} catch (Exception e) {
			// Nothing we can do to prevent a total failure
			throw new RuntimeException(e);
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		}
	}

	/**
	 * Appends a work order id to the file of the given thread.
	 * @param threadNum -- the thread number that is writing the info
	 * @param id -- the work order id to record
	 */
	public static void setNextId(String dirPath, int threadNum, long id) {
		// One file per thread number, so pool threads never append to the same file. Ids are
		// appended one per line, and only the last line can be an id whose DB write did not
		// finish.
		File file = new File(dirPath, THREAD_ID_FILE+threadNum);
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(file, true));
			pw.println(id);
		} catch (Exception e) {
			// Nothing we can do to prevent a total failure
			throw new RuntimeException(e);
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		}
	}

	/**
	 * Returns a list of work order ids that have not yet been synced from file to the DATABASE.
	 *
	 * @param finder 
	 * @param windowStart time window start 
	 * @param windowEnd time window end 
	 * @return
	 */
	public Set<Long> getPendingIds(Finder finder, long windowStart, long windowEnd) {
		Set<Long> pendingList = new HashSet<Long>(); // Will be populated with list of work orders pending sync
		
		File fMaster = new File(dir, MASTER_ID_FILE); // File that will contains list of all work orders pending sync for this execution
		// No master file, as after a completed run, means nothing is pending.
		if (fMaster.exists()) {
			pendingList.addAll(getIdsFromFile(fMaster));
			if (pendingList.size() > 0) { // Size of all pending work orders for this execution
				// remove the previously processed work orders
				pendingList.removeAll(getCompletedList(finder, windowStart, windowEnd));
			}
		}
		return pendingList;
	}
	
	/**
	 * Returns the list of work order ids completed (synced to DATABASE) for this execution.
	 * Goes through files containing successfully synced work orders
	 * @param finder 
	 * @param windowStart time window start
	 * @param windowEnd time window end
	 * @return
	 */
	private List<Long> getCompletedList(Finder finder, long windowStart, long windowEnd) {
		List<Long> ids = new ArrayList<Long>();

		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(THREAD_ID_FILE);
			}
		});
		for (File next : files) {
			List<Long> threadIds = getIdsFromFile(next);
			// Only the last id of a thread file is in doubt, since ids are appended one at a time.
			// Earlier ids are taken as committed.
			if (finder != null && !threadIds.isEmpty()) {
				Long notSureIfCompleteId = threadIds.get(threadIds.size()-1);
				Long incompleteTokenId = getFirstTokenId(notSureIfCompleteId, windowStart, windowEnd);
				if (incompleteTokenId != null) {
					int logCount = finder.getLogCountAfter(incompleteTokenId, new Date(windowStart));
					// No logs for the token since windowStart means the id was recorded but not
					// committed. Dropping it makes it pending again.
					if (logCount == 0) { // the last work order that was written out to file actually did not get committed to the DATABASE!
						threadIds.remove(threadIds.size()-1);
						
						try {
							// Rewrites into a temporary file, then renames it over the thread
							// file, so the old list is replaced in one step.
							File tempFile = new File(dir, "tmp"+System.currentTimeMillis()+"tmp");
							setIds(tempFile, threadIds);
							tempFile.renameTo(next);
						} catch (Exception e) {
							LOGGER.error("Error updating current thread list for file "+next.getAbsolutePath()+": " + e);
						}
						
					}
				}
			}
			ids.addAll(threadIds);
		}
		return ids;
	}


	/**
	 * Retrieves ids from a given file
	 * used for  1)  previously processed work order ids  (from threads files) and 2)  entire set of work orders to be processed
	 * @param file
	 * @return
	 */
	private List<Long> getIdsFromFile(File file) {
		List<Long> ids = new ArrayList<Long>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String next = br.readLine();
			Long id;
			while (next != null) {
				id = Long.parseLong(next);
				ids.add(id);
				next = br.readLine();
			}
		} catch (Exception e) {
			// Exception here means the file could not be read completely -- keep the ids read so far.
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		return ids;
	}

	/**
	 * After processing completes successfully, delete all the files written by each thread (containing work orders ids synced)
	 */
	private void deleteThreadFiles() {
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(THREAD_ID_FILE);
			}
		});
		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * Returns the first token id written to the log for a given work order id within a given window
	 * @param id work order id 
	 * @param windowStart sync window start time
	 * @param windowEnd sync window end time
	 * @return
	 */
	private Long getFirstTokenId(long id, long windowStart, long windowEnd) {
		FileNameMatcher matcher = new FileNameMatcher() {
			@Override
			public boolean match(String name) {
				if (name.endsWith("-resourceLog")) {
					Long timestamp = LogFileNames.extractFileTimestamp(name);
					// Only resource log files whose name timestamp lies in [windowStart,
					// windowEnd) match; the end is exclusive.
					return timestamp >= windowStart && timestamp < windowEnd;
				}
				return false;
			}
		};
		File woDir = new File(Directories.pathFor(dir.getAbsolutePath(), id));
		if (!woDir.exists())
			return null;
		File[] files = Directories.list(woDir, matcher);
		if (files.length == 0)
			return null;
		ProcessStatusPerResourceLog resLog = (ProcessStatusPerResourceLog) new Deserializer(files[0]).deserialize();
		return new Long(resLog.getToken().getId());
	}
}
