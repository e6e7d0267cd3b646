/*
 * Copies serialized resource logs from disk into the database for a set of process instance ids,
 * within a time window. For each id it first records progress in LogSyncState and then reads
 * "-resourceLog" files whose name timestamp falls in the half-open window. It deserializes each
 * file to a ProcessLog, resets the id and saves the list through ProcessLogHDAO. call returns the
 * largest id in the set.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.log.file.Deserializer;
import com.sysavio.workflow.log.file.Directories;
import com.sysavio.workflow.log.file.LogFileNames;
import com.sysavio.workflow.log.hibernate.ProcessLogHDAO;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.jbpm.logging.log.ProcessLog;

public class LogSyncCallable implements Callable<Long> {

	private SessionFactory factory;
	private Set<Long> set;
	private String dir;
	/**
	 * Identifies this worker's entry in LogSyncState.
	 */
	private int threadNum;
	private long windowStart;
	private long windowEnd;
	
	private static final Logger LOGGER = Logger.getLogger(LogSyncCallable.class);

	public LogSyncCallable(SessionFactory factory, Set<Long> set, String dir, int threadNum, long windowStart, long windowEnd) {
		
		// A null set is rejected here. An empty set is accepted but makes Collections.max in call
		// throw NoSuchElementException.
		if(set == null){
			throw new IllegalArgumentException();
		}
		
		this.factory = factory;
		this.set = set;
		this.dir = dir;
		this.threadNum = threadNum;
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}

	@Override
	public Long call() throws Exception {
		Long delta = null;
		Long startTime = System.currentTimeMillis();
		for(Long id : set) {
			write(id, windowStart, windowEnd);
		}
		// Integer division truncates, so runs shorter than one second log "0s".
		delta = (System.currentTimeMillis() - startTime)/1000;

		LOGGER.debug("Elapsed time " + delta +"s");

		return Collections.max(set);
	}

	private void write(long id, long windowStart, long windowEnd) throws Exception{

		LOGGER.debug("ID " + id);
		// Stored before the logs are written, so the recorded id is the one in progress even if
		// writing it throws.
		LogSyncState.setNextId(dir, threadNum, id);

		try {
			Collection<ProcessLog> list = getLogs(id, windowStart, windowEnd);
			
			ProcessLogHDAO dao = new ProcessLogHDAO(factory.openSession());
			dao.create(list);
		} catch (Throwable e) { // NOPMD
			LOGGER.warn("Failed to sync logs for [" + id + "]", e);
			throw new RuntimeException(e);
		}
	}
	
	private Collection<ProcessLog> getLogs(long id, final long windowStart, final long windowEnd) {
		String directoryPath = Directories.pathFor(dir, id);
		
		File dir = new File(directoryPath);
		File[] files = dir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				// The window includes its start and excludes its end. With windowStart 1000 and
				// windowEnd 2000, "1500-7-3-resourceLog" is taken and "2000-7-3-resourceLog" is
				// left for the next window.
				return name.endsWith("-resourceLog") && LogFileNames.extractFileTimestamp(name) >= windowStart && LogFileNames.extractFileTimestamp(name) < windowEnd;
			}
		});
		
		List<ProcessLog> result = new ArrayList<ProcessLog>();
		
		// listFiles returns null when the directory doesn't exist or can't be read. That gives an
		// empty list rather than an error.
		if (files == null) {
			return result;
		}
		
		for (File file : files) {
			try {
				ProcessLog log = (ProcessLog)new Deserializer(file).deserialize();
				// Logs that deserialize without a token are dropped silently.
				if (log != null && log.getToken() != null) {
					setId(log, 0l);
					result.add(log);
				}
			} catch (Throwable t) { // NOPMD
				//a corrupt file is skipped
				LOGGER.warn("[" + id + "] ignored corrupt file " + file.getAbsolutePath() + " during sync");
			}
		}
		
		return result;
	}
	
	//reset the ID so that the same log can be saved during sync with a new ID.
	private void setId(ProcessLog processLog, Long value) {
		try {
			// Reaches ProcessLog's private "id" field by reflection. Any failure is swallowed, so
			// the log keeps its old id.
			Field field = ProcessLog.class.getDeclaredField("id");
			field.setAccessible(true);
			field.set(processLog, value);
		} catch (Throwable t) { // NOPMD
		}
	}	
}
