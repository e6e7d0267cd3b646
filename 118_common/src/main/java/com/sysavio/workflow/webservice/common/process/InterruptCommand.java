package com.sysavio.workflow.webservice.common.process;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import org.apache.log4j.Logger;

/**
 * A ProcessExecutor uses a separate InterruptCommand
 * task to interrupt executing threads.
 */
class InterruptCommand implements Runnable {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(InterruptCommand.class));

    private Thread thread = null;

    /**
     * Creates a task to interrupt the current thread.
     */
    public InterruptCommand() {
        // Captures the thread that constructs the task, so the task must be created on the thread
        // that is going to wait.
        this(Thread.currentThread());
    }

    /**
     * Creates a task to interrupt the specified thread.
     *
     * @param thread The thread to be interrupted.
     */
    public InterruptCommand(Thread thread) {
        this.thread = thread;
    }

    /**
     * This interrupts the specified thread to indicate that it
     * must be terminated. The thread must handle the interruptions
     * to terminate the thread execution. If the thread does not
     * handle interruptions the interruption is ignored and the
     * thread will continue execution until completion.
     */
    @Override
    public void run() {
        try {
            // A null thread from the one-argument constructor throws here. That exception is
            // caught and logged with the name "null".
            thread.interrupt();
        } catch (Exception ex) {
            String desc = thread != null ? thread.getName() + "[" + thread.getId() + "]" : "null";
            String message = "Failed to interrupt thread: " + desc;
            logger.error(message, ex);
        }
    }
}
