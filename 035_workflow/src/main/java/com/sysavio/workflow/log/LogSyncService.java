package com.sysavio.workflow.log;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * Log entries associated with a single workflow are stored in log files.
 * Log entries for a single workflow are synced to the DB.
 * This class syncs log files to the DB.
 * The service runs once each period and retrieves a list of workflows, where the master token for a given row was updated since last running the service.
 * The service then uses a set of worker threads to actually sync each log file to the DB.
 * As each log file is written to the DB, state info is written to a file.  If a sync cycle fails to complete, the NEXT SYNC cycle will first process these pending workflows.
 * For a description of this file format, @see LogSyncState.java.
 */
public class LogSyncService implements Service {
	
	private Finder finder;

	private ISchedulerService<Void> scheduler;
	private ISchedulerService<Long> syncScheduler;
	private String dir; // Directory where sync state information is stored
	private long period; // Period in SECONDS to run the service
	
	/**
	 * Widens the query, not the recorded window. Example: window 100000 to 160000 queries updates
	 * from 70000 to 190000, so consecutive windows overlap by 60 seconds and boundary workflows
	 * may be synced twice.
	 */
	private static final long WINDOW_BUFFER = 30000; // Number of milliseconds by which the sync window is widened on each side
	private static final int POOL_SIZE = 10; // Number of worker threads in the pool
	
	private static final Logger LOGGER = Logger.getLogger(LogSyncService.class);

	public LogSyncService(SessionFactory factory, String dir, long period) {
		super();
		finder = new Finder(factory);
		// Runs write() on its own thread. write() blocks on the pool futures, so running it in the
		// pool would take away a worker.
		scheduler = new Scheduler("logger-sync",1,1);	
		syncScheduler = new Scheduler("sync-pool", POOL_SIZE, POOL_SIZE);
		this.dir = dir;
		this.period = period;
	}

	@Override
	public void start() {
		// The pool starts first because the first run is scheduled with no delay and submits to
		// the pool right away.
		syncScheduler.start();
		scheduler.start();
		scheduler.schedule(new Runnable() {
					public void run() {
						LogSyncService.this.write();
					}
				}
				
				,0,period*1000);
	}

	@Override
	public void stop() {
		syncScheduler.stop();
		scheduler.stop();
	}

	@Override
	public String getServiceName() {
		return "log-sync";
	}

	/**
	 *  Number of milliseconds by which the sync window is widened.
	 * @return
	 */
	public static long getWindowBuffer() {
		return WINDOW_BUFFER;
	}

	/**
	 * Runs the sync for the workflows whose master token was updated within the current window (see LogSyncState.java for description).
	 * The query range is widened by WINDOW_BUFFER on both sides of the window.
	 * If the previous run did not complete, its window is reused and only the pending workflows are processed.
	 */
	private void write()  {
		// A fresh state object per run; all state is read from files in dir, so a restart resumes
		// where the files left off.
		LogSyncState state = new LogSyncState(dir);
		// The first run only records the current time. Workflows updated before that are never
		// picked up by this service.
		if (state.performInit()) {
			LOGGER.info("Initializing sync time because no existing state info (This should only happen once!)");
			return; // First time run, do not persist any work orders
		}
		
		try {
			List<Long> list;
			long windowStart, windowEnd;
			if (state.lastRunWasSuccessful()) {
				windowStart = state.getLastSuccessfulRunTime(); 
				windowEnd = System.currentTimeMillis();
				// Ids are written to the master file before the window file. If the run dies
				// between the two, no window file exists, so the next run counts as successful and
				// queries again from the same last success time.
				list = finder.findUpdatedBetween(new Date(windowStart-WINDOW_BUFFER),new Date(windowEnd+WINDOW_BUFFER));
				state.setMasterIds(list);
				state.setWindow(windowStart, windowEnd);
				LOGGER.debug("Found "+list.size() + " between " + format(new Date(windowStart)) + " and " + format(new Date(windowEnd))  + " with millisec buffer of " + WINDOW_BUFFER);
			} else { // Previous execution failed
				long[] window = state.getWindow();
				windowStart = window[0];
				windowEnd = window[1];
				list = new ArrayList<Long>();
				// Resumes only the ids in the master file that are not already recorded in a
				// thread file. The finder lets the last id of each thread file be rechecked
				// against the DB.
				list.addAll(state.getPendingIds(finder, windowStart, windowEnd));
			}

			// An empty result still closes the window, so the next run starts at windowEnd.
			if (list.isEmpty()) {
				state.setSyncComplete(windowEnd); // No work orders to process
				return;
			}

			// Allocate processing time to different threads
			Collection<Future<?>> futures = new HashSet<Future<?>>();
			for (LogSyncCallable sync : partition(list, windowStart, windowEnd)) {
				futures.add(syncScheduler.schedule(sync));
			}
			// get() throws if any callable failed. That skips setSyncComplete and leaves the
			// window file, so the next run reprocesses the pending ids. All futures are awaited
			// before the first failure is rethrown.
			ExecutionException failure = null;
			for (Future<?> future : futures) { // wait for threads to complete
				try {
					future.get();
				} catch (ExecutionException e) {
					if (failure == null) {
						failure = e;
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
			// Records windowEnd, not the finish time, so updates made while syncing fall in the
			// next window.
			state.setSyncComplete(windowEnd);			
		} catch (Throwable t) {
			LOGGER.error(":(", t);
		}
	}

	/**
	 * Divides the work orders ids amongst all the available threads.
	 * This implementation takes the length of the list and divides it by the number of threads.
	 *  each thread is assigned an equal number of work orders to process.
	 * @param list
	 * @param windowStart Log synchronization window start time
	 * @param windowEnd Log synchronization window end time
	 * @return Collection of LogSyncCallable objects to be passed to thread executor 
	 */
	private Collection<LogSyncCallable> partition(List<Long> list, long windowStart, long windowEnd) {
		if (list.isEmpty())
			throw new IllegalArgumentException();
		Collection<LogSyncCallable> callables = new ArrayList<LogSyncCallable>();

		int size = list.size();

		// Ten ids or fewer go to a single callable numbered 0, so only one thread file is written.
		if (size <= POOL_SIZE) { // # of work order ids <= # of threads. A single thread handles all work orders
			return Collections.singleton(createCallable(list, 0, windowStart, windowEnd));
		}

		// count is the ceiling of size / POOL_SIZE. Example: 23 ids gives count 3, so chunks end
		// at 3, 6, ..., 21, 23. That is 8 callables, and not every thread number is used.
		int threadCount = POOL_SIZE, i = 0, start = 0, end, count = (int) Math.ceil(size * 1.0 / threadCount);
		while (i < threadCount && start < size) {
			end = Math.min(start + count, size);
			LOGGER.debug("Thread "+i+" start " + start + ", end " + end);
			callables.add(createCallable(list.subList(start, end), i, windowStart, windowEnd));
			start += count;
			i++;
		}
		return callables;
	}

	/**
	 * Instantiates a LogSyncCallable object to be passed to thread executor
	 * @param list Work order ids to be passed to thread executor
	 * @param threadNum Thread number. used to generate per thread file name
	 * @param windowStart Time window start 
	 * @param windowEnd Time window end
	 * @return
	 */
	private LogSyncCallable createCallable(List<Long> list, int threadNum, long windowStart, long windowEnd) {
		// Copies the subList view into a set. Duplicate ids collapse, and the callable does not
		// depend on the caller's list.
		return new LogSyncCallable(getSessionFactory(), Collections.unmodifiableSet(new HashSet<Long>(list)), dir, threadNum, windowStart, windowEnd);
	}
	
	/**
	 * Returns sessionFactory references by finder
	 * @return
	 */
	private SessionFactory getSessionFactory() {
		return finder.getSessionFactory();
	}

	private String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
	

}
