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
import com.sysavio.workflow.log.events.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.messageprocessor.CommandManager;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;

/**
 * Base for actions that send a control message to the token's resource, wait for the reply and
 * copy the reply into process variables.
 */
public abstract class AbstractMessageEmitter extends AbstractAction {
  private String send;
  private Map<?, ?> map;
  private static final Logger logger = Logger
      .getLogger(AbstractMessageEmitter.class);

  protected AbstractMessageEmitter() {
  }

  @Override
  protected void start(final ExecutionContext context) {
    // Order matters: the response is validated before any variable is written or its command run,
    // so a nack leaves the variables untouched.
    WorkflowMessage request = createRequest(context);
    WorkflowMessage response = send(request, context);
    validate(response);
    copy(response, context);
    // Runs the command carried by the response, after its values have been copied into variables.
    CommandManager.createAndExecute(response);
  }

  /**
   * Sends the request to the resource assigned to the current token.
   * 
   * @param request
   *          the request to send
   * @param context
   *          the execution context
   * @return the response
   */
  protected WorkflowMessage send(WorkflowMessage request,
                                 ExecutionContext context) {
    // save initial request
    Resource resource = getResource(context);
    Token token = context.getToken();
    // The request is logged before delivery, so it is recorded even when sending fails.
    saveRequest(request, token, resource);

    final IDestination destination =
        (IDestination) DeviceTypeUtil.createDevice(resource);
    logger.info(token + " calling " + destination.getName() + " ("
        + destination + ")");

    WorkflowMessage response = null;
    try {
      IRoutingService routingService =
          RoutingServiceFactory.newInstance().createRoutingService();
      response = routingService.send(request, new ArrayList<IDestination>() {
        {
          add(destination);
        }
      });

      // set original message-id
      response.setKey(request.getKey());
    } catch (CommunicationException e) {
      // A delivery failure fails the action, and no response is logged.
      throw new ActionException("Could not deliver message", e);
    }

    // save response
    saveResponse(response, token, resource);

    return response;
  }

  /**
   * Creates a new request given an execution context.
   * 
   * @param context
   *          the execution context
   * @return the request to send
   */
  protected WorkflowMessage createRequest(ExecutionContext context) {
    WorkflowMessage message = null;

    // send names the control message configured on this action.
    message = WorkflowMessageFactory.createControlMessage(send, context);

    Map<String, Object> parameters = getProcessParameters(context);

    // Process variables are added first, then the configured local values, so a local key
    // overrides a process variable with the same name. Null process values are skipped.
    for (String key : parameters.keySet()) {
      Object value = parameters.get(key);
      logger.debug("Global variable " + key + " value " + value);
      if (value != null) {
        message.putValue(key, value.toString());
      }
    }

    if (map != null) {
      for (Object key : map.keySet()) {
        // Each local value is stored in its string form.
        message.putValue(key.toString(), map.get(key).toString());
        logger.debug("Local variable " + key + " value " + map.get(key));
      }
    }

    return message;
  }

  /**
   * Validates the response from the listener and throws a workflow exception to
   * force the process into error mode.
   * 
   * @param response
   *          the response to validate
   */
  protected void validate(WorkflowMessage response) {
    // A nack fails the action, using the response's error-message value as the reason.
    if (response.getType() == WorkflowMessage.MessageType.nack) {
      throw new ActionException(response.getValue("error-message"));
    }
  }

  /**
   * Given an execution context returns the resource assigned to its token.
   * 
   * @param context
   *          the execution context
   * @return the resource to communicate with
   */
  protected Resource getResource(ExecutionContext context) {
    // try to get resource configured at execution time
    Resource resource =
        ResourceManager.getInstance().getResourceByToken(
            context.getToken().getId());

    // With no resource assigned to the token there is nothing to send to, so the action fails.
    if (resource == null) {
      throw new ActionException(context.getToken()
          + ", resource unavailable");
    }

    return resource;
  }

  /**
   * Saves a copy of the given request.
   * 
   * @param request
   *          the request to save
   * @param token
   *          the current process token
   * @param resource
   *          the process resource
   */
  protected void saveRequest(WorkflowMessage request,
                             Token token,
                             Resource resource) {
    // The flag is false here and true in saveResponse. That flag is the only difference between
    // the two events.
    DefaultMediator.getInstance().send(
        new WorkflowMessageLogEvent(token, token.getNode(), false, resource,
            request));
  }

  /**
   * Saves a copy of the given response
   * 
   * @param response
   *          the response to save
   * @param token
   *          the current process token
   * @param resource
   *          the process resource
   */
  protected void saveResponse(WorkflowMessage response,
                              Token token,
                              Resource resource) {
    DefaultMediator.getInstance().send(
        new WorkflowMessageLogEvent(token, token.getNode(), true, resource,
            response));
  }

  /**
   * Appends all readable process and task variables to the map and returns it
   * 
   * @param context
   *          the execution context
   * @return a map with all readable variables
   */
  protected Map<String, Object> getProcessParameters(ExecutionContext context) {
    // Only readable variables are used. The value is read under the variable name and stored under
    // the mapped name when one is set. For example, "title" mapped to "asset-title" is sent as
    // asset-title.
    Map<String, Object> map = new HashMap<String, Object>();

    Collection<TaskVariable> variables = getVariables(context);

    for (TaskVariable variable : variables) {
      if (variable.isReadable()) {
        String name = variable.getVariableName();
        Object value = context.getVariable(name);

        if (variable.getMappedName() != null) {
          name = variable.getMappedName();
        }

        map.put(name, value);
      }
    }

    return map;
  }

  /**
   * Gets the task variable definitions
   * 
   * @param context
   *          the execution context
   * @return a collection of task variables
   */
  @SuppressWarnings("unchecked")
  protected Collection<TaskVariable> getVariables(ExecutionContext context) {
    Collection<TaskVariable> variables = new ArrayList<TaskVariable>();

    // The cast requires this action to run on a task node.
    TaskNode node = (TaskNode) context.getToken().getNode();
    Set<Task> tasks = node.getTasks();
    // Only the first task's variable accesses are used. With no tasks, an empty collection is
    // returned and nothing is read or written.
    if (tasks != null && !tasks.isEmpty()) {
      variables = tasks.iterator().next().getTaskController()
          .getVariableAccesses();
    }

    return variables;
  }

  /**
   * Copy response values to the execution context
   * 
   * @param context
   *          the execution context whose variables are to be set
   * @param response
   *          the message being returned
   */
  protected void copy(WorkflowMessage response, ExecutionContext context) {
    Collection<TaskVariable> variables = getVariables(context);
    WorkflowProcess process =
        (WorkflowProcess) context.getToken().getProcessInstance();

    // The lock is held across all writes so that they form one batch relative to other holders of
    // the process lock.
    process.lock();
    try {
      for (TaskVariable variable : variables) {
        if (variable.isWritable()) {
          String name = variable.getVariableName();
          // The value is looked up by mapped name in the response, then in the command parameters.
          // A variable found in neither is set to null.
          Object value = response.getValue(variable.getMappedName());

          if (value == null && response.getCommand() != null) {
            value =
                response.getCommand().getParameterValue(variable.getMappedName());
          }

          logger.debug("Writing variable " + name + " value " + value);
          context.setVariable(name, value);
        }
      }
    } finally {
      process.unlock();
    }
  }
}
