/*
 * Reads the stored asynchronous response for the token at a task node, turns a nack into an
 * ActionException, and writes the task's writable variables from the response into the execution
 * context. start drives the steps in a fixed order: receive, logResourceFailure, validate, then
 * copy. Because validate throws on a nack, copy only runs for non-nack responses. Variables come
 * from the first task of the node, and the process lock is held while they are written.
 */
package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IMessageStoreService;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;

public abstract class AbstractMessageReceiver extends AbstractMessageHandler {
    private static final long serialVersionUID = 1L;
    protected String receive;
    private static final Logger LOGGER = Logger.getLogger(AbstractMessageReceiver.class);
    
    protected AbstractMessageReceiver() {
    }
    
    protected void start(ExecutionContext context) {
        WorkflowMessage response = receive(context);
        logResourceFailure(response, context);
        validate(response);
        copy(response, context);
    }
    
    protected WorkflowMessage receive(ExecutionContext context) {
        WorkflowMessage message = null;
        Token token = context.getToken();
        IMessageStoreService service = (IMessageStoreService) ServiceRegistry.getDefault().lookup(
                IMessageStoreService.class);
        try {
        	long start=System.currentTimeMillis();
            // A failing store lookup and a null message are both caught here, since a null message
            // throws at getMessageUID inside the try, and either becomes an ActionException.
            message = service.getMessage(token);
            LOGGER.debug("Time taken to IMessageStoreService.getMessage() - time:" + (System.currentTimeMillis() - start)+" token:"+token.getId());
            LOGGER.info(token+" received async response: "+message.getMessageUID());            
        } catch (Exception e) {
        	LOGGER.warn("Catch an Execution", e);
        	throw new ActionException(token+", error reading from message store");
        }
        return message;
    }

    protected void validate(WorkflowMessage response) {
    	// A nack carries its error-message as the cause only when it is a String; the full
    	// response is attached as the "message" property either way.
    	if(response.getType()==WorkflowMessage.MessageType.nack){
    		ActionException e=null;
    		Object o=response.getParameterValue("error-message");
    		if(o instanceof String){
    			e=new ActionException(ErrorCategory.NACK.name(), new Exception((String)o));
    		}  else{
        		e=new ActionException(ErrorCategory.NACK.name());    			
    		}
    		e.setProperty("message", response);
    		throw(e);
    	}
    }
    
    protected Collection<TaskVariable> getVariables(ExecutionContext context) {
        Collection<TaskVariable> variables = new ArrayList<>();
        // The cast assumes the token is waiting on a TaskNode; any other node type throws
        // ClassCastException.
        TaskNode node = (TaskNode)context.getToken().getNode();
        Set<Task> tasks = node.getTasks();
        // With no tasks an empty list is returned, so copy writes nothing.
        if (tasks == null || tasks.isEmpty()) {
            return variables;
        }
        // Only one task is read, and with several tasks which one depends on the set's iteration
        // order.
        return ((Task) tasks.iterator().next()).getTaskController().getVariableAccesses();
    }

    protected void copy(WorkflowMessage response, ExecutionContext context) {
        Collection<TaskVariable> variables = getVariables(context);
        WorkflowProcess process = (WorkflowProcess) context.getToken().getProcessInstance();
        // The unlock in finally releases the lock even if a variable write throws.
        process.lock();
        try {
            for (TaskVariable variable : variables) {
                if (variable.isWritable()) {
                    String name = variable.getVariableName();
                    
                    // Response first, if null then take the value from the command initiating the request.
                    Object value = response.getParameterValue(variable.getMappedName());
                    // If neither the response nor the initiating command has the mapped name, null
                    // is still passed on to setContextVariable.
                    if (value == null) {
                        value = response.getCommand().getParameterValue(variable.getMappedName());
                    }
                    LOGGER.debug("Writing variable "+name+" value "+value);
                    setContextVariable(context, variable, name, value);
                }
            }            
        } finally {
            process.unlock();
        }
    }

}
