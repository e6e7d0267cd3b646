/*
 * Buffers workflow events for a fixed set of loggers and hands them to those loggers on a
 * dedicated thread. drainEvent, called by producers, enqueues an event together with its enqueue
 * time only if at least one logger matches it. run, on the consumer thread, takes events one at a
 * time, runs every logger on each and keeps counters for average processing and queue-wait time.
 * stop sets a flag and enqueues a sentinel so a blocked take wakes up; the loop still empties the
 * queue before it exits.
 */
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

public class LogQueueDrainer implements Runnable {

  private static final Logger appLogger = Logger.getLogger(LogQueueDrainer.class);
  
  /**
   * Unbounded in practice, so offer does not reject events and producers do not block.
   */
  private BlockingQueue<WorkflowEvent> queue = new LinkedBlockingQueue<WorkflowEvent>();
  private List<IWorkflowLogger> loggers;
  private boolean stop;
  private long saved;
  private long delay;      // logger processing time
  private long queueDelay; // accumulated time events spent waiting in the queue
  private long added;
  /**
   * Sentinel compared by identity in run; its null event is never handed to the loggers.
   */
  private final WorkflowEvent stopMarker = new LogEventWrapper(new Date(), null);
  
  public LogQueueDrainer(IWorkflowLogger... loggers) {
    this.loggers = Arrays.asList(loggers);
  }
  
  public int getQueueSize() {
    return queue.size();
  }
  
  public long getAverageDelay() {
    if(saved == 0)
      return 0;
    return delay/saved;
  }
  
  public long getAverageQueueDelay() {
    if(saved == 0)
      return 0;
    return queueDelay/saved;
  }

  public synchronized long getAdded() {
    return added;
  }

  public void drainEvent(WorkflowEvent event) {
    boolean match = false;
    for(IWorkflowLogger logger: loggers) {
      // Short-circuit: once one logger matches, the match method of later loggers is not called.
      match = match || logger.match(event);
    }

    if(match) {
      queue.offer(new LogEventWrapper(new Date(), event));
      synchronized(this) {
        added++;
      }
    }
  }
  
  @Override
  public void run() {
    appLogger.debug("Log queue drainer started");
    // Keeps draining after stop until the queue is empty, so events queued before stop are still
    // logged.
    while(!isStop() || !queue.isEmpty()) {
      try {
        WorkflowEvent taken = queue.take();
        if(taken == stopMarker)
          continue;
        LogEventWrapper logEvent = (LogEventWrapper) taken;
        WorkflowEvent event = logEvent.getEvent();
        appLogger.debug("Log event: " + event);
        
        // queueDelay, saved and delay are written only by the consumer thread and are read without
        // synchronization by the average getters.
        this.queueDelay += System.currentTimeMillis() - logEvent.getQueuedDate().getTime();
        
        executeLoggers(event);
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
        
    for(IWorkflowLogger logger: loggers) {
    	try {
    		appLogger.debug("Executing logger " + logger.getClass().getSimpleName());
    		
    		logger.execute(logEvent);
    		
    		appLogger.debug("Executed logger " + logger.getClass().getSimpleName());
    	} catch(Throwable t) {
    		appLogger.error("Throwable caught in executing the logger: " + logger.getClass().getSimpleName() + " for event: " + logEvent, t);
    	}
    }

    saved++;
    long diff = System.currentTimeMillis() - start;
    delay += diff;

    appLogger.debug("Saved " + logEvent.getClass().getSimpleName() + " event in " + diff / 1000.0
        + " seconds");

  }
  
  public synchronized void stop() {
    this.stop = true;
    queue.offer(stopMarker);
  }
  
  public synchronized boolean isStop() {
    return stop;
  }
  
}
