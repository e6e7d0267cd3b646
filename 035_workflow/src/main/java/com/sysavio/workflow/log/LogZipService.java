package com.sysavio.workflow.log;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.log.file.Directories;
import com.sysavio.workflow.log.file.TimestampFile;
import com.sysavio.workflow.log.file.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * Service that runs periodically and makes sure logfiles are zipped up.
 * Each run gets the completed or cancelled workflows between the last zip run time and the last successful
 * sync time minus the window buffer, and compresses the log directory of each of them.
 */
public class LogZipService implements Service {
	
	/**
	 * Prefix passed to TimestampFile; the stored time is the windowEnd of the last zip run.
	 */
	private static final String ZIPPED_TIME_FILE = "zipServiceTime_"; // Filename that contains the latest successful zip service run time
	
	private static final Logger LOGGER = Logger.getLogger(LogZipService.class);
	
	private Finder finder;
	private ISchedulerService<Void> scheduler;
	private String dir;
	private long period;
	private static final int POOL_SIZE = 10;
	
	private ISchedulerService<Long> zipScheduler;

	
	public LogZipService(SessionFactory factory, String dir, long period) {
		super();
		finder = new Finder(factory);
		scheduler = new Scheduler("log-zip",1,1);		
		zipScheduler = new Scheduler("log-zip-pool", POOL_SIZE, POOL_SIZE);
		this.dir = dir;
		this.period = period;
	}

	@Override
	public void start() {
		zipScheduler.start();
		scheduler.start();
		scheduler.schedule(new Runnable() {
					public void run() {
						LogZipService.this.compress();
					}
				}
				
				,0,period*1000);
	}

	@Override
	public void stop() {
		zipScheduler.stop();
		scheduler.stop();
	}

	@Override
	public String getServiceName() {
		return "log-zip";
	}
	
	private void compress() {
		long windowStart = TimestampFile.getMostRecentTimestamp(new File(dir), ZIPPED_TIME_FILE); // Indicates the time when this service was LAST run
		if (windowStart == 0) { // 0 if this is the first time we are running the service ever
			LOGGER.info("Initializing zip time because no existing state info (This should only happen once!)");
			// The first run only records now, so workflows completed earlier are never zipped by
			// this service.
			setZipComplete(System.currentTimeMillis());
			return;
		}

		LogSyncState logSyncState = new LogSyncState(dir);
		// The next sync queries from its last success minus WINDOW_BUFFER, so zipping stops at
		// exactly that point and does not touch workflows the sync may still read. Example: last
		// sync 1000000 gives windowEnd 970000.
		long windowEnd = logSyncState.getLastSuccessfulRunTime()-LogSyncService.getWindowBuffer(); // Indicates the time of last time we SYNCED data to the DB, minus a 30 second cushion -- used as the compression window end time
		// With no sync recorded, getLastSuccessfulRunTime() is 0, so windowEnd is negative.
		if (windowEnd <= 0 || windowEnd <= windowStart) { // window end not available or ending execution window has not changed since last execution 
			return;
		}
		
		// Get a list of completed or cancelled workflow ids -- The ones that should be compressed
		List<Long> list = finder.findCompletedOrCancelledBetween(new Date(windowStart),new Date(windowEnd));
		
		if (!list.isEmpty()) {
			// Assign ids to various threads and compress
			Collection<Future<?>> futures = new HashSet<Future<?>>();
			for (LogZipCallable callable : partition(list)) {
				futures.add(zipScheduler.schedule(callable));
			}
			// Wait for all compression threads to finish
			for (Future<?> future : futures) {
				try { // Do not let one exception prevent the others from doing work
					future.get();
				} catch (Exception e) {
					LOGGER.error("Exception waiting for zip callable ", e);
				}
			}
		}
		
		// Set even if some callables failed, so their workflows are not retried in later windows.
		setZipComplete(windowEnd);
	}

	/**
	 * Persists the last timestamp of last successful execution to file
	 * @param time last successful execution timestamp
	 */
	private void setZipComplete(long time) {
		TimestampFile.setMostRecentTimestamp(new File(dir), ZIPPED_TIME_FILE, time);
	}

	/**
	 * Divides the work orders ids amongst all the available threads.
	 * This implementation takes the length of the list and divides it by the number of threads;
	 *  the remainder is spread one by one over the first threads.
	 * @param list
	 * @return Collection of LogZipCallable objects to be passed to thread executor 
	 */
	private Collection<LogZipCallable> partition(List<Long> list) {
		if (list.isEmpty()) {
			throw new IllegalArgumentException();
		}
		Collection<LogZipCallable> callables = new ArrayList<LogZipCallable>();
		
		int size = list.size();
		
		if (size <= POOL_SIZE) {
			return Collections.singleton(createCallable(list));
		}
		
		// Example: 23 ids gives count 2 and remainder 3, so sizes are 3, 3, 3, then seven of 2.
		// size > POOL_SIZE means count is at least 1, so all 10 callables get at least one id.
		int threadCount = POOL_SIZE, count = size/threadCount, remainder = size%threadCount, start = 0, end;
		for (int i = 0; i < threadCount; i++) {
			end = start+count+(i < remainder ? 1 : 0);
			LOGGER.debug("Thread "+i+" start " + start + ", end " + end);
			callables.add(createCallable(list.subList(start, end)));
			start = end;
		}
		return callables;
	}

	/**
	 * Instantiates a LogZipCallable object to be passed to thread executor
	 * @param list Work order ids to be passed to thread executor
	 * @return
	 */
	private LogZipCallable createCallable(List<Long> list) {
		return new LogZipCallable(Collections.unmodifiableSet(new HashSet<Long>(list)));
	}

	private class LogZipCallable implements Callable<Long> {
		private Set<Long> ids;


		public LogZipCallable(Set<Long> ids) {
			this.ids = ids;
		}

		@Override
		public Long call() throws Exception {			
			for (Long id : ids) {
				compress(id);
			}
			// Collections.max throws on an empty set; partition never creates an empty one.
			return Collections.max(ids);
		}

		/** Compresses a file and then deletes all OTHER files, e.g. zips all token logs together and then deletes them
		 * 
		 * @param id work order id
		 */
		private void compress(long id) {
			// The local dir shadows the field, hence the qualified LogZipService.this.dir.
			File dir = new File (Directories.pathFor(LogZipService.this.dir, id));
			// Skips missing directories and ones that already hold the zip, so rerunning a window
			// neither recompresses nor deletes.
			if (!dir.exists() || !dir.isDirectory() || new File(ZipUtil.getZipFileName(dir)).exists()) {
				return;
			}
			try {
				ZipUtil.compress(dir);
				File toDelete[] = dir.listFiles();
				// Deletion happens only after compress returned, so a failed zip leaves the logs
				// in place.
				for (File file : toDelete) {
					if (!file.getName().endsWith(".zip"))
						file.delete();
				}
			} catch (IOException e) { // don't delete from directory if compression fails
				LOGGER.error("Unable to compress "+dir+".  "+e.getMessage());				
			}
			
		}
	}
}
