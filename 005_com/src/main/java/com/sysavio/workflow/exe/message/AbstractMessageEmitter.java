/*
 * Base for actions that send a request to a device and act on its reply. start runs a fixed
 * sequence. It builds the request from the control message named by send plus the readable task
 * variables and the action map, and delivers it through the routing service to the device built
 * from the token's resource. It then rejects nack replies, writes the reply's values into writable
 * process variables and finally hands the reply to CommandManager. Request and reply are each
 * published as a log event, and the variable mapping comes from the first task of the current task
 * node. Subclasses can override any step, as AttachmentSender does with createRequest.
 */
package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.exe.AbstractAction;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.messageprocessor.CommandManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;

public abstract class AbstractMessageEmitter extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Name given to WorkflowMessageFactory.createControlMessage to select the request message.
	 */
	private String send;

	/**
	 * Extra key/value pairs added to every request after the process variables; both keys and
	 * values are sent through toString.
	 */
	private Map<?, ?> map;

	private static final Logger logger = Logger.getLogger(AbstractMessageEmitter.class);

	protected AbstractMessageEmitter() {
	}

	@Override
	protected void start(ExecutionContext context) {
		WorkflowMessage request = createRequest(context);
		WorkflowMessage response = send(request, context);
		validate(response);
		// copy runs after validate, so a nack reply never reaches the process variables or
		// CommandManager.
		copy(response, context);
		CommandManager.createAndExecute(response);
	}

	/**
	 * Send workflow message to the device.
	 * 
	 * @param request
	 *            workflow message
	 * @param context
	 *            execution context
	 * @return workflow message response
	 */
	protected WorkflowMessage send(WorkflowMessage request, ExecutionContext context) {
		Resource resource = getResource(context);
		Token token = context.getToken();
		// The request is logged before delivery, so it is recorded even when delivery fails; the
		// reply is logged only after a successful send.
		saveRequest(request, token, resource);
		IDestination destination = (IDestination) DeviceTypeUtil.createDevice(resource);
		logger.info(new StringBuilder().append(token).append(" calling ").append(destination.getName()).append(" (")
				.append(destination).append(")").toString());
		WorkflowMessage response = null;
		try {
			IRoutingService service = RoutingServiceFactory.newInstance().createRoutingService();
			// The routing service takes a list of destinations; here the list holds just the one
			// device for this token's resource.
			response = service.send(request, new ArrayList<IDestination>() {
				{
					add(destination);
				}
			});
			// copy the key from the original request and put it to the reply
			response.setKey(request.getKey());
		} catch (CommunicationException e) {
			// A delivery failure becomes ActionException, so the remaining steps of start are
			// skipped.
			throw new ActionException("Could not deliver message", e);
		}

		saveResponse(response, token, resource);
		return response;
	}

	/**
	 * Create workflow request message.
	 * 
	 * @param context
	 *            execution context
	 * @return workflow message
	 */
	protected WorkflowMessage createRequest(ExecutionContext context) {
		WorkflowMessage message = null;
		message = WorkflowMessageFactory.createControlMessage(send, context);
		// Process scope variables
		Map<String, Object> parameters = getProcessParameters(context);
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			logger.debug(new StringBuilder().append("Global variable ").append(key).append(" value ").append(value)
					.toString());
			// Null process values are left out of the message rather than sent as text.
			if (value != null)
				message.putValue(key, value.toString());
		}
		// Action map
		if (map != null) {
			for (Object key : map.keySet()) {
				message.putValue(key.toString(), map.get(key).toString());
				logger.debug(new StringBuilder().append("Local variable ").append(key).append(" value ")
						.append(map.get(key)).toString());
			}
		}
		return message;
	}

	/**
	 * Validate workflow message response.
	 * 
	 * @param response
	 *            workflow response message
	 */
	protected void validate(WorkflowMessage response) {
		if (response.getType() == WorkflowMessage.MessageType.nack) {
			throw new ActionException(response.getValue("error-message"));
		}
	}

	/**
	 * Return resource for the execution context.
	 * 
	 * @param context
	 *            execution context
	 * @return resource
	 */
	protected Resource getResource(ExecutionContext context) {
		ContextInstance contextInstance = context.getProcessInstance().getContextInstance();
		// Resources are keyed per token: token id 42, for example, reads transient variable
		// _resource_42. A missing entry fails the action.
		Resource resource = (Resource) contextInstance.getTransientVariable(new StringBuilder("_resource_")
				.append(context.getToken().getId()).toString());
		if (resource == null)
			throw new ActionException(new StringBuilder().append(context.getToken()).append(", resource unavailable")
					.toString());
		return resource;
	}

	/**
	 * Log workflow message request.
	 * 
	 * @param request
	 *            workflow message
	 * @param token
	 *            token
	 * @param resource
	 *            resource
	 */
	protected void saveRequest(WorkflowMessage request, Token token, Resource resource) {
		// The false flag marks this event as a request; saveResponse sends the same event with
		// true for the reply.
		DefaultMediator.getInstance().send(
				new WorkflowMessageLogEvent(token, token.getNode(), false, resource, request));
	}

	/**
	 * Log workflow message response.
	 * 
	 * @param response
	 *            workflow message
	 * @param token
	 *            token
	 * @param resource
	 *            resource
	 */
	protected void saveResponse(WorkflowMessage response, Token token, Resource resource) {
		DefaultMediator.getInstance().send(
				new WorkflowMessageLogEvent(token, token.getNode(), true, resource, response));
	}

	/**
	 * Return process variables.
	 * 
	 * @param context
	 *            execution context
	 * @return access parameters
	 */
	protected Map<String, Object> getProcessParameters(ExecutionContext context) {
		Map<String, Object> map = new HashMap<String, Object>();
		Collection<TaskVariable> variables = getVariables(context);
		for (TaskVariable variable : variables) {
			if (variable.isReadable()) {
				String name = variable.getVariableName();
				Object value = context.getVariable(name);
				// A mapped name, when set, replaces the variable name as the message key. For
				// example, variable orderNo mapped to order-id is sent as order-id with the value
				// of orderNo.
				if (variable.getMappedName() != null)
					name = variable.getMappedName();
				map.put(name, value);
			}
		}
		return map;
	}

	/**
	 * Returns node's variables.
	 * 
	 * @param context
	 *            execution context
	 * @return variables
	 */
	protected Collection<TaskVariable> getVariables(ExecutionContext context) {
		Collection<TaskVariable> variables = new ArrayList<TaskVariable>();
		TaskNode node = (TaskNode) context.getToken().getNode();
		Set<?> tasks = node.getTasks();
		// Only the first task of the node is consulted. A node with no tasks yields an empty list,
		// and a node that is not a TaskNode fails the cast above.
		if (tasks != null && !tasks.isEmpty()) {
			return ((Task) tasks.iterator().next()).getTaskController().getVariableAccesses();
		}
		return variables;
	}

	/**
	 * Copy response message variables to the process context.
	 * 
	 * @param response
	 *            response message
	 * @param context
	 *            execution context
	 */
	protected void copy(WorkflowMessage response, ExecutionContext context) {
		Collection<TaskVariable> variables = getVariables(context);

		WorkflowProcess process = (WorkflowProcess) context.getToken().getProcessInstance();
		// The process lock is held while all variables are written and is released in finally even
		// if a write fails.
		process.lock();
		try {
			for (TaskVariable variable : variables) {
				if (variable.isWritable()) {
					String name = variable.getVariableName();

					// The value is looked up by mapped name, falling back to the command's
					// parameter of that name. If both are missing, the variable is still set, to
					// null.
					Object value = response.getValue(variable.getMappedName());
					if (value == null && response.getCommand() != null)
						value = response.getCommand().getParameterValue(variable.getMappedName()) ;
					logger.debug(new StringBuilder().append("Writing variable ").append(name).append(" value ")
							.append(value).toString());
					context.setVariable(name, value);
				}
			}
		} finally {
			process.unlock();
		}
	}
}
