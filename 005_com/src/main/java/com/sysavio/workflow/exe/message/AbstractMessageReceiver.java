/*
 * Base for actions that wait for an asynchronous reply instead of sending anything. start takes
 * the next message from the queue that the registered IMessageQueueService keeps for the current
 * token. It then rejects a nack reply and copies the reply's values into writable process
 * variables. The variable mapping comes from the first task of the current task node, and the
 * process is locked while the variables are written.
 */
package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IMessageQueueService;
import com.sysavio.workflow.exe.AbstractAction;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;

public abstract class AbstractMessageReceiver extends AbstractAction {

	private static final long serialVersionUID = 1L;

	protected String receive;

	private static final Logger logger = Logger.getLogger(AbstractMessageReceiver.class);

	protected AbstractMessageReceiver() {
	}

	@Override
	protected void start(ExecutionContext context) {
		WorkflowMessage response = receive(context);
		validate(response);
		copy(response, context);
	}

	protected WorkflowMessage receive(ExecutionContext context) {
		WorkflowMessage message = null;

		Token token = context.getToken();

		IMessageQueueService service = (IMessageQueueService) ServiceRegistry.getDefault().lookup(
				IMessageQueueService.class);

		BlockingQueue<WorkflowMessage> queue = service.getQueue(token);

		// A token without a registered queue fails at once rather than blocking.
		if (queue == null) {
			throw new ActionException(new StringBuilder().append(token).append(", message queue unavailable")
					.toString());
		}
		try {
			// take blocks the executing thread until a message arrives, with no timeout.
			message = (WorkflowMessage) queue.take();
			logger.info(new StringBuilder().append(token).append(" received async response: ")
					.append(message.getMessageUID()).toString());
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag that take cleared, so callers up the stack can still
				// see the interruption after the ActionException.
				Thread.currentThread().interrupt();
			}
			throw new ActionException(new StringBuilder().append(token).append(", error reading from message queue")
					.toString(), e);
		}

		return message;
	}

	protected void validate(WorkflowMessage response) {
		// A nack stops the action, with the reply's error-message value as the exception text.
		if (response.getType() == WorkflowMessage.MessageType.nack)
			throw new ActionException(response.getValue("error-message"));
	}

	protected Collection<TaskVariable> getVariables(ExecutionContext context) {
		Collection<TaskVariable> variables = new ArrayList<TaskVariable>();
		TaskNode node = (TaskNode) context.getToken().getNode();
		Set<?> tasks = node.getTasks();
		// Only the first task of the node counts; a node with no tasks means no variables are
		// copied.
		if ((tasks != null) && (!tasks.isEmpty())) {
			return ((Task) tasks.iterator().next()).getTaskController().getVariableAccesses();
		}
		return variables;
	}

	protected void copy(WorkflowMessage response, ExecutionContext context) {
		Collection<TaskVariable> variables = getVariables(context);

		WorkflowProcess process = (WorkflowProcess) context.getToken().getProcessInstance();
		process.lock();
		try {
			for (TaskVariable variable : variables)
				if (variable.isWritable()) {
					String name = variable.getVariableName();

					// Values are looked up under the mapped name, falling back to the command
					// parameter of that name. A variable found in neither is set to null.
					Object value = response.getValue(variable.getMappedName());
					if (value == null && response.getCommand() != null) {
						value = response.getCommand().getParameterValue(variable.getMappedName());
					}
					logger.debug(new StringBuilder().append("Writing variable ").append(name).append(" value ")
							.append(value).toString());
					context.setVariable(name, value);
				}
		} finally {
			process.unlock();
		}
	}
}
