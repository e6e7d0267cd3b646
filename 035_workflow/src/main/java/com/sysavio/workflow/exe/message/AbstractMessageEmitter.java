/*
 * Runs a request-response exchange with an external resource as a process action. start builds a
 * control message from readable task variables and the configured local map. It sends the message
 * to a single destination created from the resource, rejects a nack reply, writes the reply into
 * writable task variables, and finally passes the reply to the registered command executor. The
 * resource comes from a per-token transient variable, or is generated on the fly when the node's
 * resource group needs none or the consumer-trace system property is set. Request and response are
 * both published as log events, and variable reads and writes run under the process lock.
 */
package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.exe.AbstractAction;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskController;

/**
 * Base class for sending a request message to an external system. It can also be used
 * for a service that does processing on local variables, instead of any remote resource,
 * if needsResource() returns a false value
 * 
 *
 */
public abstract class AbstractMessageEmitter extends AbstractAction {
    private static final long serialVersionUID = 1L;
    /**
     * Message name handed to the control message factory and shown in the send log line.
     */
    protected String send;
    /**
     * Optional local name-value pairs put into every request as strings, after the process
     * parameters.
     */
    protected Map<?, ?> map;
    private static final Logger LOGGER = Logger.getLogger(AbstractMessageEmitter.class);
    
    protected AbstractMessageEmitter() {
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.workflow.exe.AbstractAction#start(org.jbpm.graph.exe.ExecutionContext)
     */
    protected void start(ExecutionContext context) {
        // The order matters: validate runs before copy, so a nack's parameters are never written
        // into process variables. The command executor only sees a response that passed validation
        // and was already copied.
        WorkflowMessage request = createRequest(context);
        WorkflowMessage response = send(request, context);
        validate(response);
        copy(response, context);
        ICommandExecutor executor = (ICommandExecutor)ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
        executor.execute(response);
    }

    /**
     * Sends a message to a custom destionation
     * @param request
     * @param context
     * @return
     */
    protected WorkflowMessage send(WorkflowMessage request, ExecutionContext context) {
        Resource resource = getResource(context);
        Token token = context.getToken();
        Node node = context.getNode();
        // The request event is published before the device is created, so it is recorded even when
        // sending later fails.
        saveRequest(request, token, node, resource);

        final IDestination destination = (IDestination) DeviceTypeUtil.createDevice(resource);
        LOGGER.info("[Process] " + token + " calling " + resource + " (" + destination + ")" + " [" + send + "]");

        WorkflowMessage response = null;
        try {
        	IRoutingService service = RoutingServiceFactory.newInstance().createRoutingService();
            // Routes to a one-element destination list holding just this resource's device. A
            // CommunicationException becomes an ActionException, and then no response event is
            // published.
            response = service.send(request,
                new ArrayList<IDestination>() {{add(destination);}});
            // The response takes the request's key, so both logged messages and later processing
            // share one key.
            response.setKey(request.getKey());
        } catch (CommunicationException e) {
            throw new ActionException(e);
        }
        saveResponse(response, token, node, resource);
        return response;
    }

    /**
     * Creates a control message for this emitter
     * @param context
     * @return
     */
    protected WorkflowMessage createRequest(ExecutionContext context) {
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage(send, context);
        Map<String, Object> parameters = getProcessParameters(context);
        for(String key : parameters.keySet()) {
        	Object value = parameters.get(key);
        	LOGGER.debug("Global variable " + key + " value " + value);
        	// Null values from the process are skipped rather than put into the message.
        	if(value != null) {
                message.putValue(key, value);
        	}
        }
        // Local entries are put after the process parameters, so for a key present in both the
        // local value is put last.
        if (map != null) {
            for (Object key : map.keySet()) {
                message.putValue(key.toString(), map.get(key).toString());
                LOGGER.debug("Local variable " + key + " value " + map.get(key));
            }
        }
        return message;
    }

    /**
     * Validates the response message
     * @param response
     */
    protected void validate(WorkflowMessage response) {
        // check to see if nack came in
        if (response.getType() == WorkflowMessage.MessageType.nack) {
            // A String error-message parameter becomes the cause text. Any other or missing value
            // gives an exception carrying only the NACK category name. The full response is
            // attached under the property message.
            ActionException e;
            Object o = response.getParameterValue("error-message");
            if (o instanceof String) {
                e = new ActionException(ErrorCategory.NACK.name(), new Exception((String) o));
            } else {
                e = new ActionException(ErrorCategory.NACK.name());
            }
            e.setProperty("message", response);
            throw e;
        }
    }

    /**
     * Retrieve the resource for this action
     * @param context
     * @return
     */
    protected Resource getResource(ExecutionContext context) {
        // Without a needed resource, each call returns a freshly generated one, so two calls would
        // yield different resource names.
        if(!needsResource(context)) {
        	return autoGenerateResource();
        }
    	ContextInstance c = context.getContextInstance();
        Resource resource = (Resource) c.getTransientVariable("_resource_" + context.getToken().getId());
        if (resource == null) {
        	throw new ActionException(context.getToken() + ", resource unavailable");
        }
        return resource;
    }
    
    protected Resource autoGenerateResource() {
    	Resource resource = new Resource();
    	ResourceType rt = new ResourceType();
    	rt.setConnectionType(ResourceConnectionType.URL);
    	String name = UUID.randomUUID().toString();
    	resource.setConnectionString("resource:///" + name);
    	resource.setName(name);
    	resource.setResourceType(rt);
    	return resource;
    }

    /**
     * Save request message
     * @param token
     * @param node
     * @param resource
     * @param request
     */
    protected void saveRequest(WorkflowMessage request, Token token, Node node, Resource resource) {
        // The false flag marks a request event; saveResponse passes true with the same token, node
        // and resource.
        DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, node, false, resource, request));
    }

    /**
     * Save response message
     * @param token
     * @param node
     * @param resource
     * @param response
     */
    protected void saveResponse(WorkflowMessage response, Token token, Node node, Resource resource) {
        DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, node, true, resource, response));
    }
    
    /**
     * Retrieve parameter value from process context, based on defined variables for the node.
     * @param context
     * @return
     */
    protected Map<String, Object> getProcessParameters(ExecutionContext context) {
        Map<String, Object> map = new HashMap<String, Object>();
        Collection<TaskVariable> variables = getVariables(context);
        WorkflowProcess process = (WorkflowProcess)context.getProcessInstance();
        // The lock is released in finally, so an exception while reading variables cannot leave
        // the process locked.
        process.lock();
        try {
            for (TaskVariable variable : variables) {
                if (variable.isReadable()) {
                    String name = variable.getVariableName();
                    Object value = context.getVariable(name);
                    // name used in the request message
                    if (variable.getMappedName() != null) {
                        name = variable.getMappedName();
                    }
                    // A readable variable with a null value is still stored here; createRequest
                    // drops it later.
                    map.put(name, value);
                }
            }
        } finally {
            process.unlock();
        }
        return map;
    }
    
    /**
     * Obtain all task variables for this action
     * @param context
     * @return
     */
    protected Collection<TaskVariable> getVariables(ExecutionContext context) {
        // Only the task bound to the execution context is used. With no task there are no
        // variables, so the request carries only local map entries and copy writes nothing back.
        Task task = context.getTask();
        if (task != null) {
            TaskController taskController = task.getTaskController();
            return taskController.getVariableAccesses();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Copy the response parameters to this template task variables
     * @param response
     * @param context
     */
    protected void copy(WorkflowMessage response, ExecutionContext context) {
        Collection<TaskVariable> variables = getVariables(context);
        WorkflowProcess process = (WorkflowProcess)context.getToken().getProcessInstance();
        process.lock();
        try {
            for (TaskVariable variable : variables) {
                if (variable.isWritable()) {
                    String name = variable.getVariableName();
                    // Looks up the mapped name in the reply's parameters first, then in its
                    // embedded command's. A variable found in neither is still written, with null.
                    Object value = response.getParameterValue(variable.getMappedName());
                    if (value==null && response.getCommand() != null) {
                        value = response.getCommand().getParameterValue(variable.getMappedName());
                    }
                    LOGGER.debug("Writing variable " + name + " value " + value);
                    setContextVariable(context, variable, name, value);
                } 
            }
        } finally {
            process.unlock();
        }
    }
    
    /**
     * A resource is needed only when the resource service says so for the node's resource group
     * and the consumer-trace disable system property is not true. Boolean.getBoolean needs the
     * text true, in any case. The current node is expected to implement ResourceGroupAware.
     */
    private boolean needsResource(ExecutionContext context) {
        CustomToken token = (CustomToken)context.getToken();
        Node node = token.getCurrentNode();
        Long resourceGroupId = ((ResourceGroupAware)node).getResourceGroupID();
        IInternalResourceService service = (IInternalResourceService)ServiceRegistry.getDefault().lookup(IInternalResourceService.class);
        return service.needsResource(resourceGroupId) && 
        	   !Boolean.getBoolean("com.sysavio.workflow.resourcemanager.consumertrace.disable");
    }

}
