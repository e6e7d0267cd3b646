package com.sysavio.workflow.log;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.log.events.LogEventWrapper;
import com.sysavio.workflow.log.loggers.IWorkflowLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Reads log events from a queue and writes them through the loggers
 * in buffered transactions
 */
public class LogQueueDrainer {
	
	private BlockingQueue<WorkflowEvent> queue;
	
	private ISchedulerService<Void> scheduler;
	
	private String	name;
	
	private int	index;
	
	private List<IWorkflowLogger> loggers;
	
	private List<WorkflowEvent> buffer;
	
	private int bufferSize;
	
	private long bufferDrainTimeout;
	/**
	 * Both values are in milliseconds. A start time of 0 means no event is buffered, and the timer
	 * is treated as not running.
	 */
	private long bufferDrainStartTime;
	
	private volatile boolean drainQueue = false;
	
	private SessionFactory sessionFactory;
	
	/**
	 * added and max are updated by callers of drainEvent. saved, delay and queueDelay are updated
	 * only by the drain loop.
	 */
	private final Statistics stats = new Statistics();
	
	class Statistics {
		long saved;
		long delay;
		long queueDelay;
		long added;
		int max;
	}
	
	private static final Logger logger = Logger.getLogger(LogQueueDrainer.class);
	
	/**
	 * Constructor
	 * @param prefix
	 * @param index
	 */
	public LogQueueDrainer(String prefix, int index, int bufferSize, int bufferDrainTimeout, SessionFactory sessionFactory, IWorkflowLogger ...loggers) {
		this.name = prefix + "[" + index + "]";
		this.index = index;
		this.queue = new LinkedBlockingQueue<WorkflowEvent>();
		this.loggers = Arrays.asList(loggers);
		this.scheduler = (ISchedulerService<Void>) new Scheduler(name, 1, 1);
		this.buffer = new ArrayList<WorkflowEvent>();
		this.sessionFactory = sessionFactory;
		this.bufferSize = bufferSize;
		if (bufferDrainTimeout <= 0) {
			String error = "The buffer drain timeout must be greater than 0, invalid timeout: " + bufferDrainTimeout;
			throw new IllegalArgumentException(error);
		}
		// Converts seconds to milliseconds, so 5 gives 5000. The 1000L keeps the product in long.
		this.bufferDrainTimeout = bufferDrainTimeout * 1000L;
		this.bufferDrainStartTime = 0;
	}
	
	/**
	 * Access method: get name
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * This method gets the current size of the queue
	 * @return
	 */
	public int getQueueSize() {
		return queue.size();
	}
	
	/**
	 * This method gets the average delay of the jobs
	 * @return
	 */
	public synchronized long getAverageDelay() {
		if (stats.saved == 0L) {
			return 0L;
		}
		
		// Integer division, so 2500 ms over 3 saves gives 833.
		return stats.delay/stats.saved;
	}
	
	/**
	 * This method gets the average time events spent in the queue
	 * @return
	 */
	public synchronized long getAverageQueueDelay() {
		// queueDelay only grows when an event is saved, so it is averaged over the saved events.
		if (stats.saved == 0L) {
			return 0L;
		}
		
		return stats.queueDelay/stats.saved;
	}
	
	/**
	 * This method gets the total events added in the queue
	 * @return
	 */
	public synchronized long getAdded() {
		return stats.added;
	}
	
	/**
	 * This method gets the largest size the queue has reached
	 * @return
	 */
	public synchronized int getMaxQueueSize() {
		return stats.max;
	}
	
	/**
	 * Add an event to our queue
	 * @param event
	 */
	public void drainEvent(WorkflowEvent event) {
		boolean match = false;
		for (IWorkflowLogger wl : this.loggers) {
			// The event is queued once if any logger matches. The short-circuit skips the
			// remaining match calls after the first hit.
			match = match || wl.match(event, index);
		}
		
		if (match) {
			// The event is wrapped with its enqueue time. emptyBuffer casts every buffered item
			// back to LogEventWrapper, so nothing else may be offered to this queue.
			this.queue.offer(new LogEventWrapper(new Date(), event));
			synchronized (this) {
				stats.added++;
				int size = queue.size();
				if (size > stats.max) {
					stats.max = size;
				}
			}
		}
	}
	
	/**
	 * Starts the process of waiting on our internal event queue
	 * @return void
	 */
	public void start() {
		drainQueue = true;
		scheduler.start();
		scheduler.schedule(new Callable<Void>() {
			public Void call() throws Exception {
				// After stop() the loop goes on until the queue is empty and writes what is left.
				while (drainQueue || ! queue.isEmpty()) {
					// The poll wait is the time left until the oldest buffered event reaches the
					// drain timeout. With an empty buffer the start time is 0, so the wait is the
					// full timeout.
					long timeout = bufferDrainTimeout;
					if (bufferDrainStartTime > 0) {
						timeout -= System.currentTimeMillis() - bufferDrainStartTime;
					}
					
					// Get the event. stop() interrupts the wait, which then ends with no event.
					WorkflowEvent event = null;
					try {
						event = queue.poll(timeout, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						// Only stop() interrupts; drainQueue is false by then.
					}
					if (event != null) {
						// Add to our buffer and wait for more events
						if (buffer.isEmpty()) {
							// The timer starts with the first buffered event, so the timeout
							// counts from the oldest event.
							startBufferDrainTimer();
						}
						buffer.add(event);
					}
					
					// A null poll still reaches this check, so a partly filled buffer is flushed
					// once its timer expires, or once stopped with the queue empty.
					if (! mustDrainBuffer() && (drainQueue || ! queue.isEmpty() || buffer.isEmpty())) {
						continue;
					}
										
					Session session = null;
					try {
						// Loggers save through getCurrentSession, so the whole batch shares this
						// one transaction.
						session = sessionFactory.getCurrentSession();
						session.beginTransaction();
						emptyBuffer();
						session.getTransaction().commit();
					} catch (Exception e) {
						logger.warn("Failed to write logs", e);
						if (session != null) {
							session.getTransaction().rollback();
						}
					} finally {
						if (session != null && session.isOpen()) {
							session.close();
						}
					}
				}
				
				return null;
			}
		});
	}
	
	/**
	 * Stop the scheduler from draining events from the queue
	 * @return void
	 */
	public void stop() {
		// Stopping the scheduler interrupts the current poll; the loop then writes the buffered
		// and queued events before it ends.
		drainQueue = false;
		scheduler.stop();
	}
	
	/**
	 * Record the time that we started caching events
	 */
	private void startBufferDrainTimer() {
		bufferDrainStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Reset the buffer drain timer
	 */
	private void resetBufferDrainTimer() {
		bufferDrainStartTime = 0;
	}
	
	/**
	 * Has the buffer drain timeout expired?
	 * @return
	 */
	private boolean isBufferDrainTimerExpired() {
		// 0 means nothing is buffered, so the timer never counts as expired then.
		if (bufferDrainStartTime <= 0) {
			return false;
		}
		
		long time = System.currentTimeMillis();
		return (time - bufferDrainStartTime) >= bufferDrainTimeout;
	}
	
	/**
	 * Should the buffer be drained?
	 * @return
	 */
	private boolean mustDrainBuffer() {
		// Flushes when bufferSize events are held or the oldest has waited the timeout. A
		// bufferSize of 0 or less flushes on every pass.
		return buffer.size() >= bufferSize || isBufferDrainTimerExpired();
	}
	
	/**
	 * Empty the current buffer
	 * @return void
	 */
	private void emptyBuffer() {
		Iterator<WorkflowEvent> i = buffer.iterator();
		while (i.hasNext()) {
			LogEventWrapper wrapper = (LogEventWrapper) i.next();
			WorkflowEvent event = wrapper.getEvent();
			logger.debug("Log event: " + event);
			// Measured from drainEvent to this write, so it includes time spent waiting in the
			// buffer.
			long queueDelay = System.currentTimeMillis() - wrapper.getQueuedDate().getTime();
			long start = System.currentTimeMillis();
			logEvent(event);
			long diff = System.currentTimeMillis() - start;
			synchronized (this) {
				stats.queueDelay += queueDelay;
				stats.delay += diff;
				stats.saved++;
			}
			logger.debug("Saved " + event.getClass().getSimpleName() + " event in " + (diff/1000.0) + " seconds");
			// Each event is removed once written. The timer reset after the loop lets the next
			// event restart it.
			i.remove();
		}
		resetBufferDrainTimer();
	}
	
	/**
	 * Passes the event to every logger
	 * @param event
	 */
	private void logEvent(WorkflowEvent event) {
		for (IWorkflowLogger wl : this.loggers) {
			try {
				// Throwable is caught per logger, so one failing logger neither skips the others
				// nor reaches the batch transaction.
				wl.execute(event);
			} catch (Throwable t) {
				logger.error("Throwable caught in executing the logger: " + name + " for event: " + event, t);
			}
		}
	}

}
