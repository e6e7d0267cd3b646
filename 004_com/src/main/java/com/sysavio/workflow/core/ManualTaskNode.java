/*
 * Task node whose execution creates a task instance for its first task, notifies listeners with a
 * TaskCreatedEvent and then runs its optional action. execute never leaves the node, so the token
 * waits there; CustomToken.signal leaves it once the token is BUSY. If the action throws and no
 * exception handler takes the error, the token is failed.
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

public class ManualTaskNode extends AbstractTaskNode {

	private static final long serialVersionUID = -3253673825117496921L;
	private static final Logger logger = Logger.getLogger(ManualTaskNode.class);

	public ManualTaskNode() {}

    public ManualTaskNode(final String name) {
        super(name);
    }

    public void execute(ExecutionContext executionContext) {
        CustomToken token = (CustomToken) executionContext.getToken();
        WorkflowProcess process = token.getProcessInstance();
        logger.info(token + " (" + name + ")");

        TaskMgmtInstance tmi = process.getTaskMgmtInstance();
        Set tasklist = getTasks();
        if (tasklist != null) {
          Iterator iter = tasklist.iterator();
          // Only the first task of the set gets an instance; the created event still fires when
          // the set exists but is empty.
          if (iter.hasNext()) {
            Task task = (Task) iter.next();
            executionContext.setTask(task);
            tmi.createTaskInstance(task, executionContext);
          }
          // Notify listeners that a task was created
          fireTaskCreatedEvent(process);
        }

        if (action != null) {
            try {
              action.execute(executionContext);
            } catch (Throwable t) {
                try {
                  // A DelegationException here means none of the node's exception handlers dealt
                  // with the error.
                  raiseException(t, executionContext);
                } catch (DelegationException e) {
                  logger.warn(token + ", no exception handler defined for template - " 
                		  + process.getProcessDefinition().getName()
                		  );
                  token.fail();
                }
            }
        }
    }

    private void fireTaskCreatedEvent(WorkflowProcess process) {
    	DefaultMediator.getInstance().send( new TaskCreatedEvent(this, process));
    }
}
