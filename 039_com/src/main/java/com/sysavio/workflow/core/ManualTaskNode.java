/*
 * A task node that, when a token reaches it, creates a task instance for the first task of its
 * task set, publishes a TaskCreatedEvent through the DefaultMediator, and then runs the node's
 * optional action. Any throwable from these steps goes to raiseException. If that rethrows as
 * DelegationException, the node logs that the template has no handler and fails the token.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.TaskCreatedEvent;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * Task node.
 */
public class ManualTaskNode extends AbstractTaskNode {

    private static final long serialVersionUID = -3253673825117496921L;
    private static final Logger LOGGER = Logger.getLogger(ManualTaskNode.class);

    /**
     * Constructor.
     */
    public ManualTaskNode() {
        super();
    }

    /**
     * Constructor.
     * @param taskNodeName name
     */
    public ManualTaskNode(String taskNodeName) {
        super(taskNodeName);
    }

    /**
     * Execute action.
     * {@inheritDoc}
     */
    public void execute(ExecutionContext executionContext) {
        // The cast assumes every token running this node is a CustomToken; any other token type
        // throws ClassCastException here, before the try block.
        final CustomToken token = (CustomToken) executionContext.getToken();
        final WorkflowProcess process = token.getProcessInstance();
        LOGGER.info(token + " (" + name + ")");
        try {
            TaskMgmtInstance tmi = process.getTaskMgmtInstance();
            final Set<?> tasklist = getTasks();
            if (tasklist != null) {
                Iterator<?> iter = tasklist.iterator();
                // Only the first task the set yields gets an instance; further tasks are ignored,
                // and an empty set creates none.
                if (iter.hasNext()) {
                    Task task = (Task) iter.next();
                    executionContext.setTask(task);
                    tmi.createTaskInstance(task, executionContext);
                }
                // Sent whenever the task set is non-null, even when it was empty and no task
                // instance was created.
                fireTaskCreatedEvent(process);
            }

            // execute optional action
            if (action != null) {
                action.execute(executionContext);
            }
        } catch (Throwable t) {
            try {
                raiseException(t, executionContext);
            } catch (DelegationException e) {
                LOGGER.warn(token + ", no exception handler defined for template - "
                        + process.getProcessDefinition().getName());
                token.fail(e);
            }
        }
    }
    
    private void fireTaskCreatedEvent(WorkflowProcess procInst) {
    	DefaultMediator.getInstance().send(new TaskCreatedEvent(this, procInst));
    }
    
}
