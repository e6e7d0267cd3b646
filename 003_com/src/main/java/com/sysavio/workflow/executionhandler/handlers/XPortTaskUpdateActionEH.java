/*
 * Runs an export task in two stages on one worker thread, blocking the calling workflow step until
 * both end. The first stage polls the resource's device with a status request, runs the command
 * built from each response, and stops at 100 percent or on abort. The second stage waits for one
 * asynchronous message on the token's queue. A nack in either stage, or an abort, surfaces to the
 * caller as ExecutionHandlerException. The future field always points at the running stage so that
 * abort() can cancel it from another thread.
 */
package com.sysavio.workflow.executionhandler.handlers;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.message.queue.MessageQueueService;
import com.sysavio.workflow.messageprocessor.CommandManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.def.Task;

public class XPortTaskUpdateActionEH extends GenericActionEH {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(XPortTaskUpdateActionEH.class);

    private XPortEncodingActionEHChain parent;
    /**
     * Seconds to wait between status requests, taken from the parent chain.
     */
    private int retryperiod;
    /**
     * Reassigned for each stage so that abort() cancels whichever stage is current.
     */
    private Future<?> future;
    /**
     * Read and written only through synchronized methods, so the worker thread sees an abort set
     * by another thread.
     */
    private boolean abort = false;


    public XPortTaskUpdateActionEH() {
    }

    /**
     * The parent must be an XPortEncodingActionEHChain, or the cast throws ClassCastException.
     */
    public XPortTaskUpdateActionEH(AbstractActionEHChain parent) {
        this();
        this.parent = (XPortEncodingActionEHChain) parent;
        this.retryperiod = ((XPortEncodingActionEHChain)parent).getTaskUpdateRetryPeriod();
    }

    @Override
    protected String getPrefix() {
        return VariableConstants.XPortTaskUpdate.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setMessageParameters(ExecutionContext ec, WorkflowMessage wfsMessage, List variables) {
        setMessageParametersByPrefix(ec, wfsMessage, variables, VariableConstants.XPortTaskUpdate.toString());
    }

    @Override
    protected Map<String, String> filterOutputVariables(ExecutionContext ec, Set<String> variables) {
        return super.filterOutputVariablesByPrefix(ec, variables, VariableConstants.XPortTaskUpdate.toString());
    }

    @Override
    protected void processTask(final ExecutionContext ec, final Task associatedTask, final Resource resource) throws ExecutionHandlerException {
        final long id = ec.getProcessInstance().getId();
        // One thread makes the second stage queue behind the first, so the stages never overlap.
        final ExecutorService exec = Executors.newFixedThreadPool(1);
        future = exec.submit(Executors.callable(new Runnable() {

            @Override
            public void run() {
                // The request and device are built once and reused for every poll.
                WorkflowMessage request = createWFSMessage(ec, associatedTask);
                IDestination dest = (IDestination) DeviceTypeUtil.createDevice(resource);

                while (!isAborted()) {
                    logger.debug("Trying to process task update request...");
                    WorkflowMessage response = processRequest(ec, resource, request, dest);
                    WorkflowPayload payload = response.getPayload();
                    // A nack ends polling at once; the exception reaches the caller wrapped in an
                    // ExecutionException from future.get().
                    if (response.getType() == WorkflowMessage.MessageType.nack) {
                        throw new ExecutionHandlerException("[" + id + "] got nack: " + payload.getValue(VariableConstants.ErrorMessage.toString()));
                    }
                    CommandManager.createAndExecute(response);

                    //The latest response might have a percentage of 100. If so, break out.
                    if(response.getCommand().getParameterValue("percent").equals("100")){
                        break;
                    }

                    //Now wait for retryperiod number of seconds
                    try{
                        // A retry period of 5 gives a 5000 ms pause before the next request.
                        Thread.sleep(retryperiod * 1000);
                    }catch(InterruptedException ex){
                        // An interrupt from cancel(true) is swallowed here, so the loop ends only
                        // when the while condition sees the abort flag.
                        logger.debug("Interrupted while waiting to make the next percent complete call");
                    }
                }
            }
        }));

        try {
            // Blocks until polling finishes, is cancelled or throws.
            future.get();
        } catch (InterruptedException e) {
            // Interruption and cancellation fall through to the abort check below rather than
            // failing here.
            logger.debug("Interrupted while waiting for child thread to finish");
        } catch (CancellationException e) {
            logger.debug("Child thread was terminated");
        } catch (ExecutionException e) {
            exec.shutdown();
            // A nack exception is rethrown as is; any other failure is wrapped.
            if (e.getCause() instanceof ExecutionHandlerException) {
                throw (ExecutionHandlerException) e.getCause();
            } else {
                throw new ExecutionHandlerException("XPort encoding failed", e);
            }
        }

        if (isAborted()) {
            exec.shutdown();
            throw new ExecutionHandlerException(ec.getProcessInstance() + ", execution was aborted");
        }

        // start second stage (listening for async msg)
        future = exec.submit(new Callable<Void>() {

            @Override
            public Void call() throws InterruptedException {
                BlockingQueue<WorkflowMessage> queue = MessageQueueService.getService().getQueue(ec.getToken());
                if (queue == null) {
                    throw new ExecutionHandlerException(ec.getProcessInstance() + ", message queue unavailable");
                }

                // Blocks until a message arrives or cancel(true) interrupts the take.
                WorkflowMessage message = queue.take();
                WorkflowPayload payload = message.getPayload();

                logger.info(ec.getProcessInstance() + " received async response: " + message.getMessageUID());
                if (message.getType() == WorkflowMessage.MessageType.nack) {
                    String error = payload.getValue(VariableConstants.ErrorMessage.toString());
                    throw new ExecutionHandlerException(ec.getProcessInstance() + " failed, received nack: " + error);
                }
                return null;
            }
        });
        // Shutdown still lets the submitted task run, then lets the worker thread end.
        exec.shutdown();

        try {
            future.get();
        } catch (Exception e) {
            // A cancelled future has no cause, so an abort during the wait takes the aborted
            // branch.
            if (e.getCause() instanceof ExecutionHandlerException) {
                throw (ExecutionHandlerException) e.getCause();
            } else if (isAborted()) {
                throw new ExecutionHandlerException(ec.getProcessInstance() + " execution was aborted");
            } else {
                throw new ExecutionHandlerException(ec.getProcessInstance() + ", execution failed", e);
            }
        }
    }

    @Override
    public synchronized void complete() {
    }

    @Override
    public synchronized void abort() {
        if (future != null) {
            logger.debug("Calling cancel() on future");
            // Passing true interrupts the worker, so a sleep or queue take does not hold up the
            // abort.
            future.cancel(true);
        }
        abort = true;
    }

    private synchronized boolean isAborted() {
        return abort;
    }

}
