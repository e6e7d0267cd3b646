package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.VariableUtils;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.def.Task;

/**
 * This class provides a mechanism to send messages from the Workflow Engine to
 * a destination server.
 * 
 */
public abstract class AbstractMessageEmitter extends AbstractMessageHandler {
  private static final long serialVersionUID = 1L;

  /**
   * Name of the control message built in createRequest; it is also logged with each outgoing call.
   */
  protected String send;

  /**
   * Local entries added to every request after the process parameters; keys and values are sent in
   * their toString form, so a null value here throws.
   */
  protected Map<?, ?> map = null;

  private static final Logger LOGGER = Logger
      .getLogger(AbstractMessageEmitter.class);

  /**
   * Default constructor.
   */
  protected AbstractMessageEmitter() {
  }

  /**
   * Send a message.
   * 
   * @param context
   *          the execution context
   */
  @Override
  protected void start(ExecutionContext context) {
    // create the request message
    WorkflowMessage request = createRequest(context);
    // Order matters: validate runs before copy, so a nack throws before any process variable is
    // written and before the executor runs.
    WorkflowMessage response = null;

    // send the request and receive the response
    response = send(request, context);

    // validate the response
    validate(response);

    // copy variables
    copy(response, context);

    // grab the executor to handle the message
    ICommandExecutor executor = ServiceRegistry.getDefault()
        .lookup(ICommandExecutor.class);

    // execute the command in the response
    executor.execute(response);
  }

  /**
   * Send a request and receive a response. Throw an ActionException if there is
   * a transport or request error.
   * 
   * @param request
   *          the request.
   * @param context
   *          the execution context
   * 
   * @return the response
   */
  protected WorkflowMessage send(WorkflowMessage request,
      ExecutionContext context) {
    // Both the request and the response are logged against this resource, token and node.
    Resource resource = getResource(context);
    Token token = context.getToken();
    Node node = context.getNode();

    // store the request
    saveRequest(request, token, node, resource);

    // create destination
    final IDestination destination = (IDestination) DeviceTypeUtil.createDevice(resource);

    LOGGER.info("[Process] " + token + " calling " + resource + " ("
        + destination + ") [" + send + "]");
    WorkflowMessage response = null;
    try {
      // The routing call blocks until the destination answers, so this thread is held for the
      // whole round trip.
      IRoutingService routingService = RoutingServiceFactory
          .newInstance().createRoutingService();
      // send the request, this will block until the response comes back
      response = routingService.send(request, new ArrayList<IDestination>() {
        {
          // The request goes to exactly one destination, the device built from the resource.
          add(destination);
        }
      });

      // configure the response message
      response.setKey(request.getKey());

    } catch (CommunicationException e) {
      // A transport failure becomes an ActionException; saveResponse is then skipped, but the
      // finally block still runs.
      throw new ActionException(e);
    } finally {
      // Runs on success and on failure; after a CommunicationException the response passed here is
      // null.
      logResourceFailure(response, context);
    }

    // store the response
    saveResponse(response, token, node, resource);

    // return the response
    return response;
  }

  /**
   * Create the request message.
   * 
   * @param context
   *          the execution context
   * @return the request message
   */
  protected WorkflowMessage createRequest(ExecutionContext context) {
    WorkflowMessage message = WorkflowMessageFactory.createControlMessage(
        send, context);
    Map<String, Object> parameters = getProcessParameters(context);

    // add the process parameters
    for (String key : parameters.keySet()) {
      Object value = parameters.get(key);
      LOGGER.debug("Global variable " + key + " ,value " + value
          + " in process " + context.getProcessInstance());
      // Null process values are skipped, so an unset variable is left out of the request rather
      // than sent empty.
      if (value != null) {
        message.putValue(key, value);
      }
    }

    if (map != null) {
      for (Object key : map.keySet()) {
        message.putValue(key.toString(), map.get(key).toString());
        LOGGER.debug("Local variable " + key + " value " + map.get(key));
      }
    }
    return message;
  }

  /**
   * Validate the response message. Throw an ActionException if the response
   * is a nack.
   * 
   * @param response
   *          the response
   */
  protected void validate(WorkflowMessage response) {
    // A nack becomes an ActionException in the NACK category carrying the response; an
    // "error-message" string, if present, becomes the cause.
    if (response.getType() == WorkflowMessage.MessageType.nack) {
      ActionException e = null;
      Object o = response.getParameterValue("error-message");

      if (o instanceof String) {
        e = new ActionException(ErrorCategory.NACK.name(), new Exception(
            (String) o));
      } else {
        e = new ActionException(ErrorCategory.NACK.name());
      }

      // attach a copy of the message
      e.setProperty("message", response);
      throw e;
    }
  }

  /**
   * Save the request.
   * 
   * @param request
   *          the request
   * @param token
   *          the token
   * @param resource
   *          the resource
   */
  protected void saveRequest(WorkflowMessage request, Token token, Node node,
      Resource resource) {
    DefaultMediator.getInstance().send(
        new WorkflowMessageLogEvent(token, node, false, resource, request));
  }

  /**
   * Save the response.
   * 
   * @param response
   *          the response
   * @param token
   *          the token
   * @param resource
   *          the resource
   */
  protected void saveResponse(WorkflowMessage response, Token token,
      Node node, Resource resource) {

    DefaultMediator.getInstance().send(
        new WorkflowMessageLogEvent(token, node, true, resource, response));
  }

  /**
   * Get the process parameters.
   * 
   * @param context
   *          the execution context
   * 
   * @return the process parameters
   */
  protected Map<String, Object> getProcessParameters(ExecutionContext context) {
    Map<String, Object> processParameters = new HashMap<String, Object>();
    Collection<TaskVariable> variables = getVariables(context);

    // Locks the context instance so variables are read while no other copy or read holds the same
    // lock.
    synchronized (context.getContextInstance()) {
      for (TaskVariable variable : variables) {
        if (!variable.isReadable()) {
          // we only deal with those from the "read" perspective
          continue;
        }
        String name = variable.getVariableName();
        // A blank name is only logged; the lookup and put still go ahead.
        if (StringUtils.isBlank(name)) {
          LOGGER.warn("Invalid Variable: type " + variable.getDatatype()
              + ", name " + variable.getVariableName());
        }
        Object value = context.getVariable(name);
        // The message key is the mapped name, while the value is read under the process variable
        // name.
        if (variable.getMappedName() != null) {
          name = variable.getMappedName();
        }
        // Null values stay in the map here and are dropped in createRequest.
        if (value == null) {
          LOGGER.warn("Set a empty variable " + name + ", value " + value);
        }
        processParameters.put(name, value);
      }
    }
    return processParameters;
  }

  /**
   * Get the variables.
   * 
   * @param context
   *          the execution context
   * 
   * @return the variables
   */
  @SuppressWarnings("unchecked")
  protected Collection<TaskVariable> getVariables(ExecutionContext context) {
    // Without a task there are no variable accesses, so nothing is sent from or copied back to the
    // process.
    Task task = context.getTask();

    if (task != null) {
      return task.getTaskController().getVariableAccesses();
    }

    return Collections.<TaskVariable> emptyList();
  }

  /**
   * Copy response variables to process.
   * 
   * @param response
   *          the response
   * @param context
   *          the execution context
   */
  protected void copy(WorkflowMessage response,
      ExecutionContext context) {
    Collection<TaskVariable> variables = getVariables(context);
    WorkflowProcess process =  ((WorkflowProcess) context.getToken()
        .getProcessInstance());
    
    LOGGER.debug("tryin to copying message reponse variables to process " + process);
    synchronized (context.getContextInstance()) {
      for (TaskVariable variable : variables) {
        // Only writable variables are filled from the response; read-only ones keep their process
        // values.
        if (variable.isWritable()) {
          String name = variable.getVariableName();
          Object value = getParameterValue(response, variable, name);

          LOGGER.debug(" copying response var '" + name + "': " + value + " to process " + process);
          setContextVariable(context, variable, name, value);
        }
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Copied variables to  process:" + process + " " +  process.inspectVariablesInfo(context.getContextInstance()));
      }
    }
  }

  /**
   * Looks the value up under the mapped name, then in the wrapped command if the message itself
   * has none; string results are trimmed to a safe length.
   */
  private Object getParameterValue(WorkflowMessage response,
      TaskVariable variable, String name) {
    // need to handle the case of script changing the name (mapping)
    // and not able to copy variables properly
    Object value = response.getParameterValue(variable.getMappedName());

    // if command is unwrapped, get the value out of command
    if ((value == null) && (response.getCommand() != null)) {
      value = response.getCommand().getParameterValue(variable.getMappedName());
    }

    LOGGER.debug("Writing variable " + name + " value " + value);
    if (value == null) {
      LOGGER.warn("Set a empty variable " + name + ", value " + value);
    }
    return value instanceof String ? VariableUtils.trimValueToSafeLength(value,
        "") : value;
  }
}
