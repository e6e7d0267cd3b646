/*
 * Sends a control message built from task variables to the device resource assigned to the current
 * token, then writes the reply back into process variables. start runs createRequest, send,
 * validate and copy in that order, then hands the response to CommandManager; subclasses override
 * single steps such as createRequest. Both directions use the variable accesses of the first task
 * on the token's TaskNode to map process variable names to message keys. The request and the
 * response are each logged through DefaultMediator as WorkflowMessageLogEvents.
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
import com.sysavio.workflow.log.events.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.messageprocessor.CommandManager;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;

/**
 * Sending workflow requests to devices.
 * 
 */
public abstract class AbstractMessageEmitter extends AbstractAction {
  /**
   * The name handed to WorkflowMessageFactory.createControlMessage for each request this emitter
   * builds.
   */
  private String send;
  /**
   * Extra key-value pairs added to each request after the process variables; each key and each
   * value is sent as its toString.
   */
  private Map map;
  private static final Logger logger = Logger.getLogger(AbstractMessageEmitter.class);

  protected AbstractMessageEmitter() {
  }

  @Override
  protected void start(ExecutionContext context) {
    WorkflowMessage request = createRequest(context);
    WorkflowMessage response = send(request, context);
    // Validation comes before copy, so a nack response leaves the process variables untouched.
    validate(response);
    copy(response, context);
    CommandManager.createAndExecute(response);
  }

  protected WorkflowMessage send(WorkflowMessage request, ExecutionContext context) {
    Resource resource = getResource(context);
    Token token = context.getToken();
    saveRequest(request, token, resource);
    final IDestination destination = (IDestination) DeviceTypeUtil.createDevice(resource);
    logger.info(token + " calling " + destination.getName() + " (" + destination + ")");
    WorkflowMessage response = null;
    try {
      IRoutingService routingService = RoutingServiceFactory.newInstance().createRoutingService();
      // The routing service receives a mutable one-element list that holds the single device
      // destination.
      response = routingService.send(request, new ArrayList<IDestination>(Arrays.asList(new IDestination[] { destination })));
      // The reply is given the request's key before saveResponse logs it, so both logged messages
      // share one key.
      response.setKey(request.getKey());
    } catch (CommunicationException e) {
      throw new ActionException("Could not deliver message", e);
    }
    saveResponse(response, token, resource);
    return response;
  }

  protected WorkflowMessage createRequest(ExecutionContext context) {
    WorkflowMessage message = null;
    // Async nodes use the factory overload that also receives the execution context.
    if (context.getNode().isAsync()) {
      message = WorkflowMessageFactory.createControlMessage(send, context);
    } else {
      message = WorkflowMessageFactory.createControlMessage(send);
    }
    Map<String, Object> parameters = getProcessParameters(context);
    for (String k : parameters.keySet()) {
      Object value = parameters.get(k);
      logger.debug("Global variable " + k + " value " + value);
      // A null process variable is left out of the message entirely rather than sent as text.
      if (value != null) {
        message.putValue(k, value.toString());
      }
    }
    // Entries from map are put after the process parameters, so a key present in both is put
    // twice, with the map value last.
    if (map != null) {
      for (Object k : map.keySet()) {
        message.putValue(k.toString(), map.get(k).toString());
        logger.debug("Local variable " + k + " value " + map.get(k));
      }
    }

    return message;
  }

  protected void validate(WorkflowMessage response) {
    // A nack ends the action, and the device's error-message value becomes the exception message.
    if (response.getType() == WorkflowMessage.MessageType.nack) {
      throw new ActionException(response.getValue("error-message"));
    }
  }

  protected Resource getResource(ExecutionContext context) {
    Resource resource = ResourceManager.getInstance().getResourceByToken(context.getToken().getId());
    if (resource == null) {
      throw new ActionException(context.getToken() + ", resource unavailable");
    }
    return resource;
  }

  protected void saveRequest(WorkflowMessage request, Token token, Resource resource) {
    DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, token.getNode(), false, resource, request));
  }

  protected void saveResponse(WorkflowMessage response, Token token, Resource resource) {
    DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, token.getNode(), true, resource, response));
  }

  protected Map<String, Object> getProcessParameters(ExecutionContext context) {
    Map<String, Object> map = new HashMap<String, Object>();
    Collection<TaskVariable> variables = getVariables(context);
    for (TaskVariable v : variables) {
      if (v.isReadable()) {
        String name = v.getVariableName();
        // The value is read under the process variable name but stored under the mapped name when
        // one is set, so a variable "count" mapped to "cnt" is sent as key "cnt". Null values are
        // kept here, and createRequest drops them.
        Object value = context.getVariable(name);
        if (v.getMappedName() != null) {
          name = v.getMappedName();
        }
        map.put(name, value);
      }
    }
    return map;
  }

  protected Collection<TaskVariable> getVariables(ExecutionContext context) {
    Collection<TaskVariable> variables = new ArrayList<TaskVariable>();
    Node node = context.getToken().getNode();
    // The token's node must be a TaskNode, or this cast throws ClassCastException. Only the first
    // task from the set's iterator is used, so a node with several tasks takes its variables from
    // just one of them. A node with no tasks yields an empty list.
    Set<Task> tasks = ((TaskNode) node).getTasks();
    if (tasks != null && !tasks.isEmpty()) {
      Task task = tasks.iterator().next();
      variables = task.getTaskController().getVariableAccesses();
    }
    return variables;
  }

  protected void copy(WorkflowMessage response, ExecutionContext context) {
    Collection<TaskVariable> variables = getVariables(context);
    WorkflowProcess process = (WorkflowProcess) context.getToken().getProcessInstance();
    // Holding the process lock keeps all the variable writes for one response together; the unlock
    // in finally releases it even if a write throws.
    process.lock();
    try {
      for (TaskVariable v : variables) {
        if (v.isWritable()) {
          String name = v.getVariableName();
          // The lookup uses the mapped name: first a direct message value, then the response
          // command's parameter. A value missing from both is written as null, which clears the
          // variable.
          Object value = response.getValue(v.getMappedName());
          if (value == null && response.getCommand() != null) {
            value = response.getCommand().getParameterValue(v.getMappedName());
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
