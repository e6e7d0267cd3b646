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
 * This class contains the queue which blocks all the incoming Workflow Events
 * and adds them to internal collection, the thread execute the persisting of the events
 */
public class LogQueueDrainer implements Runnable {
    private static final Logger appLogger = Logger.getLogger(LogQueueDrainer.class);

    /**
     * The queue is effectively unbounded (capacity Integer.MAX_VALUE), so offer() does not drop
     * events, but the queue grows while the loggers fall behind.
     */
    private BlockingQueue<WorkflowEvent> queue = new LinkedBlockingQueue<WorkflowEvent>();
    private List<IWorkflowLogger> loggers;
    private boolean stop;

    // statistics
    private long saved, delay;
    private long queueDelay, added;

    public LogQueueDrainer(IWorkflowLogger... loggers) {
        this.loggers = Arrays.asList(loggers);
    }

    /**
     * The return value represents a snapshot in time. This means that the
     * size may vary from time to another
     * @return number of the internal queue elements
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * The return value represents the average delay before every event is saved
     * @return average of time needed to persist a single event
     */
    public synchronized long getAverageDelay() {
        // For example, delay 1500 over saved 3 gives 500 ms. The zero check avoids division by
        // zero before the first event.
        return saved == 0 ? 0 : delay / saved;
    }

    /**
     * The return value represents the average delay before the event is picked up
     * @return average of time needed for an event to be in the queue before it is persisted
     */
    public synchronized long getAverageQueueDelay() {
        // queueDelay grows only when an event is taken, so it is averaged over the saved events.
        return saved == 0 ? 0 : queueDelay / saved;
    }

    /**
     * Return the number of elements added to the queue
     * @return the number of elements added
     */
    public synchronized long getAdded() {
        return added;
    }



    /**
     * Add event in the internal queue
     * @param event workflow event to be saved
     */
    public void drainEvent(WorkflowEvent event) {
        // An event is queued once if any logger matches. executeLoggers then calls execute on
        // every logger, not only the matching ones.
        boolean match = false;
        for (IWorkflowLogger logger : loggers) {
            match = match || logger.match(event);
        }

        if (match) {
            // The wrapper records the enqueue time, which run() uses for queueDelay.
            queue.offer(new LogEventWrapper(new Date(), event));
            synchronized (this) {
                added++;
            }
        }
    }

    @Override
    public void run() {
        appLogger.debug("Log queue drainer started");

        // After stop() the loop keeps going while events remain, so queued events are still saved.
        while (!isStop() || !queue.isEmpty()) {
            try {
                // The cast holds because drainEvent and stop are the only places that add to this
                // private queue, and they only add LogEventWrapper objects.
                LogEventWrapper logEvent = (LogEventWrapper) queue.take();
                WorkflowEvent event = logEvent.getEvent();
                if (event == null) {
                    continue;
                }
                appLogger.debug("Log event: " + event);
                long waited = System.currentTimeMillis() - logEvent.getQueuedDate().getTime();
                synchronized (this) {
                    queueDelay += waited;
                }
                executeLoggers(event);
            } catch (InterruptedException e) {
                appLogger.error("Interruped exception caught", e);
                Thread.currentThread().interrupt();
                break;
            }
        }

        appLogger.debug("Log queue drainer stopped");
    }



    /**
     * Iterates through <code>loggers</code> and calls <code>execute</code> on them.
     * @param logEvent the event that these loggers will process.
     */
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

        long diff = System.currentTimeMillis() - start;
        synchronized (this) {
            saved++;
            delay += diff;
        }
        appLogger.debug("Saved " + logEvent.getClass().getSimpleName() + " event in " + diff / 1000.0 + " seconds");

    }

    /**
     * Stops the log queue drainer service
     *
     */
    public synchronized void stop() {
        stop = true;
        queue.offer(new LogEventWrapper(new Date(), null));
    }

    /**
     * Tells whether the log queue drainer service is running or has been stopped
     * @return true when the service is stopped, false when it is running
     */
    public synchronized boolean isStop() {
        return stop;
    }
}
