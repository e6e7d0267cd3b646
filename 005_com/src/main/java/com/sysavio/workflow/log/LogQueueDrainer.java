package com.sysavio.workflow.log;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.log.events.LogEventWrapper;
import com.sysavio.workflow.log.loggers.IWorkflowLogger;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Log queue drainer is processing the WorkflowEvents and passing them to its loggers
 * Each drainer can have multiple loggers defined
 */
public class LogQueueDrainer implements Runnable {

	private static final Logger appLogger = Logger.getLogger(LogQueueDrainer.class);

	/**
	 * Thread safe queue, events are offered without blocking the caller.
	 */
	private BlockingQueue<WorkflowEvent> queue = new LinkedBlockingQueue<WorkflowEvent>();
	private List<IWorkflowLogger> loggers;
	private boolean stop;
	
	private long saved;
	private long delay;
	private long queueDelay;
	private long added;
	
	private int max;
	
	/**
	 * Add worfkflow loggers to the drainer
	 * @param loggers
	 */
	public LogQueueDrainer(IWorkflowLogger... loggers) {
		this.loggers = Arrays.asList(loggers);
	}
	
	/**
	 * Get queue size
	 * @return
	 */
	public int getQueueSize() {
		return queue.size();
	}
	
	/**
	 * Gets average delay in ms for saving a event
	 * @return
	 */
	public long getAverageDelay() {
		if (saved == 0) {
			return 0;
		} else {
			return delay / saved;
		}
	}
	
	/**
	 * Get average delay in queue
	 * @return
	 */
	public long getAverageQueueDelay() {
		if (saved == 0) {
			return 0;
		} else {
			return queueDelay / saved;
		}
	}
	
	/**
	 * Get added to drainer
	 * @return
	 */
	public synchronized long getAdded() {
		return added;
	}
	
	/**
	 * Gets maximum queue size
	 * @return
	 */
	public synchronized int getMaxQueueSize() {
		return max;
	}
	
	/**
	 * Drain a workflow event
	 * @param event
	 */
	public void drainEvent(WorkflowEvent event) {
		boolean load = false;
		for (IWorkflowLogger loggerManager : loggers) {
			load = load || loggerManager.match(event);
		}
		
		if (load) {
			queue.offer(new LogEventWrapper(new Date(), event));
			synchronized (this) {
				added++;
				
				int size = queue.size();
				if (size > max) {
					max = size;
				} 
			}
		}
	}

	
	/**
	 * Takes queued events and runs the loggers until stopped and the queue is empty
	 */
	@Override
	public void run() {
		appLogger.debug("Log queue drainer started");
		while (!isStop() || !queue.isEmpty()) {
			try {
				LogEventWrapper logWrapper = (LogEventWrapper) queue.take();
				WorkflowEvent logEvent = logWrapper.getEvent();
				if (logEvent == null) {
					continue;
				}
				appLogger.debug("Log event: " + logEvent);
				queueDelay += (System.currentTimeMillis() - logWrapper.getQueuedDate().getTime());
				executeLoggers(logEvent);
			} catch (InterruptedException e) {
				appLogger.error("Interruped exception caught", e);
				Thread.currentThread().interrupt();
				break;
			}		
		}
		appLogger.debug("Log queue drainer stopped");
	}

	private void executeLoggers(WorkflowEvent logEvent) {
		long start = System.currentTimeMillis();
		
		for (IWorkflowLogger logger : loggers) {
			try {
				appLogger.debug("Executing logger " + logger.getClass().getSimpleName());
				logger.execute(logEvent);
				appLogger.debug("Executed logger " + logger.getClass().getSimpleName());
			} catch (Throwable t) {
				appLogger.error("Throwable caught in executing the logger: " + logger.getClass().getSimpleName() + " for event: " + logEvent, t);
			}
		}
		
		saved++;
		long d = (System.currentTimeMillis() - start); 
		delay += d;
		
		appLogger.debug("Saved " + logEvent.getClass().getSimpleName() + " event in " + ((double)d / 1000) + " seconds");
	}

	
	/**
	 * Stop the running drainer
	 */
	public synchronized void stop() {
		stop = true;
		queue.offer(new LogEventWrapper(new Date(), null));
	}
	
	public synchronized boolean isStop() {
		return stop;
	}
}
