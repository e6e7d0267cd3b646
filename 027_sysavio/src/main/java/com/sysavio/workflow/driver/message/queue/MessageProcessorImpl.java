/*
 * Runs one workflow message through a create-ID check and a command executor, and reports whether
 * it was handled. processMessage asks the strategy whether the message may run now; if so, it
 * executes it and turns an error response into a RejectExecutionMessageExecption. Any failure is
 * caught, and handleRejectMessage rethrows reject exceptions so they reach the caller, while other
 * failures become a FALSE result.
 */
package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.command.ICreateIDCommandExecutorStrategy;
import com.sysavio.workflow.message.command.internal.CommandExecutor;
import com.sysavio.workflow.message.command.internal.CreateIDCommandExecutorStrategy;

import org.apache.log4j.Logger;

public class MessageProcessorImpl implements IMessageProcessor {

    private static final Logger LOGGER = Logger.getLogger(MessageProcessorImpl.class);

    /**
     * Package-private fields typed by interface, so the setters below can swap in other executor
     * or strategy implementations after construction.
     */
    ICommandExecutor executor;
    ICreateIDCommandExecutorStrategy createIdStrategy;
    public MessageProcessorImpl(CommandExecutor cmdExecutor, CreateIDCommandExecutorStrategy duplicatedStrategy){
        executor = cmdExecutor;
        createIdStrategy = duplicatedStrategy;
    }

    @Override
    public Boolean processMessage(WorkflowMessage wfsMessage, Boolean isRedelivery){
        Boolean isSuccessful = Boolean.TRUE;
        try {
            // Here I just use create ID for example
            if(createIdStrategy.canExecuteImmediate(wfsMessage, isRedelivery)){
                LOGGER.debug("Start to Execute message:" + wfsMessage.getCreateId());

                WorkflowMessage response = executor.executeImmediate(wfsMessage);

                // An error response from the executor becomes a reject exception instead of a
                // FALSE result.
                if(response.isErrorMessage()) {
                    throw new RejectExecutionMessageExecption(response.getErrorMessage());
                }
                
                LOGGER.debug("Handled message:" + wfsMessage.getCreateId());
                
                isSuccessful = isProcessed(response);
                
            }else {
                // the message must not be executed, so reject it
                String message = "Work Order has been created. Not neccessary to execute for message: " + wfsMessage.toString();
                LOGGER.info(message);
                throw new RejectExecutionMessageExecption(message);
            }
        } catch (Exception e) {
            // Runs before the error log: a reject exception, or one wrapped as the direct cause,
            // is rethrown from here, so the log line and the FALSE result are reached only for
            // other failures.
            handleRejectMessage(e);
            LOGGER.error("Unable to process the RabbitMQ message: " + wfsMessage, e);
            isSuccessful = Boolean.FALSE;
        }
        return isSuccessful;
    }

    private void handleRejectMessage(Exception e) {
        if(e instanceof RejectExecutionMessageExecption){
            throw (RejectExecutionMessageExecption)e;
        }else{
            // rethrow a reject exception wrapped in another exception
            if(e.getCause() != null && e.getCause() instanceof RejectExecutionMessageExecption ){
                throw (RejectExecutionMessageExecption) e.getCause();
            }
        }
    }

    private boolean isProcessed(WorkflowMessage response) {
        // Reached only after isErrorMessage has already been called on the response, so a null
        // response never gets here through processMessage.
        return response != null;
    }
    
    public ICommandExecutor getExecutor() {
        return executor;
    }
    
    public void setExecutor(ICommandExecutor executor) {
        this.executor = executor;
    }
    
    public ICreateIDCommandExecutorStrategy getCreateIdStrategy() {
        return createIdStrategy;
    }
    
    public void setCreateIdStrategy(ICreateIDCommandExecutorStrategy createIdStrategy) {
        this.createIdStrategy = createIdStrategy;
    }
    
}
