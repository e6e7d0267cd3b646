/*
 * Task node that waits for a person to act. execute creates a task instance for the node's first
 * task, announces it with a TaskCreatedEvent and runs the optional action, but it does not leave
 * the node. The token stays BUSY until CustomToken.signal sees BUSY and calls leave.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.TaskCreatedEvent;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

public class ManualTaskNode extends AbstractTaskNode {

	private static final long serialVersionUID = -3253673825117496921L;
	private static final Logger logger = Logger.getLogger(ManualTaskNode.class);

	public ManualTaskNode() {
		super();
	}

	public ManualTaskNode(String name) {
		super(name);
	}

	@Override
	public void execute(ExecutionContext executionContext) {
		CustomToken token = (CustomToken) executionContext.getToken();
		WorkflowProcess process = (WorkflowProcess) token.getProcessInstance();

		logger.info(token + " (" + name + ")");

		TaskMgmtInstance tmi = process.getTaskMgmtInstance();
		Set tasklist = getTasks();
		if (tasklist != null) {
			Iterator iter = tasklist.iterator();
			if (iter.hasNext()) {
				Task task = (Task) iter.next();
				executionContext.setTask(task);
				tmi.createTaskInstance(task, executionContext);
			}
			// The event is sent whenever a task set exists, even an empty one.
			fireTaskCreatedEvent(process);
		}

		if (action != null) {
			try {
				action.execute(executionContext);
			} catch (Throwable t) {
				logger.error(token + ", execution failed", t);
				// A failing action only marks the token ERROR, and fail also ends the task
				// instance just created.
				token.fail();
			}
		}
	}

	private void fireTaskCreatedEvent(WorkflowProcess process) {
		DefaultMediator.getInstance().send(new TaskCreatedEvent(this, process));
	}
}
