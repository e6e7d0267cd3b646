package com.sysavio.workflow.webservice.common.process;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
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

        // Each call gets its own scheduler: one thread for the timeout and two that read the output
        // and error streams while the process runs, so a process that writes more than the pipe
        // holds does not block. shutdownNow in the finally block drops a pending interrupt on every
        // exit path.
        ScheduledExecutorService service = new ScheduledThreadPoolExecutor(3);
        final Process started = process;
        Future<byte[]> output = service.submit(() -> IOUtils.toByteArray(started.getInputStream()));
        Future<byte[]> error = service.submit(() -> IOUtils.toByteArray(started.getErrorStream()));
        final byte[] out;
        final byte[] err;
        try {
            // Constructed on this thread, so when it fires it interrupts the waitFor call below.
            Runnable timeoutCommand = new InterruptCommand();
            ScheduledFuture<?> future = service.schedule(timeoutCommand, timeout, TimeUnit.SECONDS);
            service.schedule(() -> null, 0, TimeUnit.SECONDS);

            int processResult = process.waitFor();
            out = output.get();
            err = error.get();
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
        } catch (ExecutionException e) {
            throw new ProcessExecutionException("Failed to read the output of " + name + ", error: " + e.getCause().getMessage(), e);
        }finally {
            service.shutdownNow();
        }

        // The returned process has already exited, and its streams give the output read above.
        return new Process() {
            @Override
            public OutputStream getOutputStream() {
                return started.getOutputStream();
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(out);
            }

            @Override
            public InputStream getErrorStream() {
                return new ByteArrayInputStream(err);
            }

            @Override
            public int waitFor() throws InterruptedException {
                return started.waitFor();
            }

            @Override
            public int exitValue() {
                return started.exitValue();
            }

            @Override
            public void destroy() {
                started.destroy();
            }
        };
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
