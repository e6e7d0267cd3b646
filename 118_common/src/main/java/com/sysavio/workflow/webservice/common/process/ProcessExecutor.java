package com.sysavio.workflow.webservice.common.process;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Executes external processes with a timeout. An {@link InterruptCommand} task
 * interrupts the waiting thread once the timeout expires, after which the
 * process is destroyed and a ProcessExecutionException is thrown.
 */
public class ProcessExecutor {

    private static final Logger logger=new TitleWoContextLogger(Logger.getLogger(ProcessExecutor.class));

    /**
     * Executes the provided command as a ProcessBuilder and
     * returns the Process representation of the command.
     * If the process does not complete within the specified
     * timeout period it will be terminated and a ProcessExecutionException
     * will be thrown.
     *
     * @param timeout The number of seconds to allow for the
     * process to complete.
     * @return Process The executed and completed Process.
     * @throws ProcessExecutionException Failure to execute process
     * within timeout period, or problem validating command or timeout.
     */
    public Process execute(List<String> command,long timeout, boolean redirectErrorStream)
            throws ProcessExecutionException {

        // The command and timeout are rejected before anything is started.
        validateCommand(command);
        validateTimeout(timeout);

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.redirectErrorStream(redirectErrorStream);

        String name = command.get(0);
        Process process = null;
        try {
            process = processBuilder.start();
            logger.debug("Executing " + name + " with a timeout of " + timeout + " seconds.");
        } catch (IOException e) {
            String message = "Failed to execute " + name + ", error: " + e.getMessage();
            throw new ProcessExecutionException(message, e);
        }

        // Each call gets its own single-thread scheduler. shutdownNow in the finally block drops a
        // pending interrupt on every exit path.
        ScheduledExecutorService service = new ScheduledThreadPoolExecutor(1);
        try {
            // Constructed on this thread, so when it fires it interrupts the waitFor call below.
            Runnable timeoutCommand = new InterruptCommand();
            ScheduledFuture<?> future = service.schedule(timeoutCommand, timeout, TimeUnit.SECONDS);
            service.schedule(() -> null, 0, TimeUnit.SECONDS);

            int processResult = process.waitFor();
            // Cancelled after a normal completion so that the pending interrupt is not delivered
            // later.
            future.cancel(true);
            logger.debug(name + " has completed execution with return status: " + processResult);
        } catch (InterruptedException e) {
            // Any InterruptedException from waitFor is treated as a timeout: the process is
            // destroyed and the caller sees a ProcessExecutionException.
            process.destroy();
            String message = name + " has not completed execution before timeout, forcibly terminating.";
            logger.debug(message);
            throw new ProcessExecutionException("The process: " + name + " did not complete within the timeout of " + timeout + " seconds.");
        }finally {
            service.shutdownNow();
        }

        // The returned process has already exited, and its streams are still unread.
        return process;
    }

    /**
     * Rejects a null list, an empty list, or a blank first element.
     */
    private void validateCommand(List<String> command) throws ProcessExecutionException {
        String commandName = null;
        if ((command != null) && (!command.isEmpty())) {
            commandName = command.get(0);
        }

        if ((commandName == null) || (commandName.trim().length() == 0)) {
            String message = "No command specified for process execution.";
            throw new ProcessExecutionException(message);
        }
    }

    /**
     * The timeout is in seconds and must be at least 1.
     */
    private void validateTimeout(long timeout) throws ProcessExecutionException {
        if (timeout <= 0) {
            String message = "The process timeout must be greater than 0, invalid timeout specified: " + timeout + ".";
            throw new ProcessExecutionException(message);
        }
    }

}
