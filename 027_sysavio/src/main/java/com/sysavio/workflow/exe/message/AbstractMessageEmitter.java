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
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.def.Task;

/**
 * Abstract implementation of an action that will send a message to a destination.
 * <p>
 * Every readable task variable with a non-null value is put into the outgoing
 * message's parameter list, under its mapped name if one is defined.
 * <p>
 * Writable task variables are filled from the parameters of the response (or
 * of its command), looked up by their mapped name.
 * <p>
 * The following fields can be tuned by the process creator:
 * <li>send the name of the pre-defined command to send. This is a required field
 * and clearly cannot come from a variable.
 */
public abstract class AbstractMessageEmitter extends AbstractMessageHandler {
    private static final long serialVersionUID = 1L;

    /**
     * The command that will be sent to the destination device.
     */
    protected String send;

    private Map<? extends Serializable,? extends Serializable> map = null;

    private static final Logger LOGGER = Logger.getLogger(AbstractMessageEmitter.class);

    protected AbstractMessageEmitter() {
        super();
    }

    protected void start(ExecutionContext context) {
        // The order matters. Writable variables are copied before validate throws on a nack, so
        // values returned with a nack are still stored. The command executor runs only for
        // non-nack responses.
        WorkflowMessage request = createRequest(context);
        WorkflowMessage response = doSend(request, context);
        copy(response, context);
        validate(response);
        ICommandExecutor executor = (ICommandExecutor) ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
        executor.execute(response);
    }

    protected WorkflowMessage doSend(WorkflowMessage request, ExecutionContext context) {
        Resource resource = getResource(context);
        Token token = context.getToken();
        Node node = context.getNode();

        // The request is logged before sending, so it is recorded even when the send fails.
        saveRequest(request, token, node, resource);

        IDestination destination = (IDestination) DeviceTypeUtil.createDevice(resource);

        LOGGER.info("[Process] " + token + " calling " + resource + " (" + destination + ") [" + send + "]");
        WorkflowMessage response = null;
        try {
            IRoutingService service = RoutingServiceFactory.newInstance().createRoutingService();
            response = service.send(request, Arrays.asList(destination));
            // The response takes the request's key, so the two logged messages can be matched.
            response.setKey(request.getKey());
        } catch (CommunicationException e) {
            throw new ActionException(e);
        } finally {
            // despite of whether an exception occurs or not, we should log the failure as long as
            // the response is a nack or no response is received at all
            logResourceFailure(response, context);
        }

        // Only reached when the send succeeded. A failed send logs no response.
        saveResponse(response, token, node, resource);

        return response;
    }

    /**
     * Creates the request to send to the command server. All non-null readable
     * variables are put into the message, followed by the entries of the local
     * map, if any.
     */
    protected WorkflowMessage createRequest(ExecutionContext context) {
        // Task variables are added first, then the entries of the local map. Map keys and values
        // are sent as strings.
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage(send, context);

        Map<String, Object> p = getProcessParameters(context);
        for(Map.Entry<String, Object> entry : p.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            LOGGER.debug("Global variable " + key + " ,value " + value + " in process " + context.getProcessInstance());
            // Null values are left out of the message, although getProcessParameters keeps them.
            if(value != null)
                message.putValue(key, value);
        }

        if (map != null) {
            Iterator<?> it = map.entrySet().iterator();
            Map.Entry<?, ?> pairs = null;
            while (it.hasNext()) {
                pairs = (Map.Entry<?, ?>) it.next();
                message.putValue(pairs.getKey().toString(), pairs.getValue().toString());
                LOGGER.debug("Local variable " + pairs.getKey() + " value " + pairs.getValue());
            }
        }

        return message;
    }

    /**
     * Validates a response and throws the proper exception on any condition
     * that would cause the execution process to stop or get into a bad state.
     * Normally if a success response is received, it will be processed and
     * handled, returning silently.
     *
     * @param response
     * @throws ActionException
     */
    protected void validate(WorkflowMessage response) {
        if (response.getType() == WorkflowMessage.MessageType.nack) {
            ActionException e = null;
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

    protected void saveRequest(WorkflowMessage request, Token token, Node node, Resource resource) {
        DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, node, false, resource, request));
    }

    protected void saveResponse(WorkflowMessage response, Token token, Node node, Resource resource) {
        DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, node, true, resource, response));
    }


    protected Map<String, Object> getProcessParameters(ExecutionContext context) {
        Map<String, Object> processParameters = new HashMap<String, Object>();

        Collection<TaskVariable> variables = getVariables(context);

        WorkflowProcess process = (WorkflowProcess)context.getProcessInstance();
        // The process is locked while variables are read. It is always unlocked in the finally
        // block.
        process.lock();
        try {

            String name;
            for(TaskVariable variable : variables) {

                // Only add readable variables.
                if(!variable.isReadable()) {
                    continue;
                }

                name = variable.getVariableName();
                // A blank name is only logged. The variable is still read and sent.
                if (StringUtils.isBlank(name)) {
                    LOGGER.warn("Invalid Variable: type " + variable.getDatatype() + ", name " + variable.getVariableName());
                }
                Object value = context.getVariable(name);

                // if the mapped name exists, we will put the parameter with the mapped name.
                // otherwise, the parameter will have the original variable name.
                if (variable.getMappedName() != null) {
                    name = variable.getMappedName();
                }

                if (value == null) {
                    LOGGER.warn("Set a empty variable " + name + ", value " + value);
                }
                processParameters.put(name, value);
            }
        } finally {
            process.unlock();
        }

        return processParameters;

    }

    /**
     * With no task there are no variables, so nothing is sent from or written back to the process.
     */
    protected Collection<TaskVariable> getVariables(ExecutionContext context) {
        Task task = context.getTask();

        if (task != null) {
            return task.getTaskController().getVariableAccesses();
        } else {
            return Collections.emptyList();
        }
    }


    protected void copy(WorkflowMessage response, ExecutionContext context) {
        Collection<TaskVariable> variables = getVariables(context);

        WorkflowProcess process = (WorkflowProcess) context.getToken().getProcessInstance();
        process.lock();

        try {
            WorkflowMessage.MessageType messageType = response.getType();
            for(TaskVariable variable : variables) {
                // Only mutable variables should be written to.
                if(!variable.isWritable()) {
                    continue;
                }
                // If it's a nack, we should only set the variable when the variable is in the response or command
                if (messageType.equals(WorkflowMessage.MessageType.nack) && !isVariableInResponseOrCommand(response, variable)) {
                    continue;
                }
                String name = variable.getVariableName();
                Object value = getParameterValue(response, variable, name);

                setContextVariable(context, variable, name, value);
            }
        } finally {
            process.unlock();
        }
    }

    private boolean isVariableInResponseOrCommand(WorkflowMessage response, TaskVariable variable) {
        WPCLCommand command = response.getCommand();
        String variableMappedName = variable.getMappedName();
        // Matches on the key alone, so a key present with a null value still counts.
        return response.getParameters().containsKey(variableMappedName)
            || (command != null && command.getParameters().containsKey(variableMappedName));
    }

    private Object getParameterValue(WorkflowMessage response, TaskVariable variable, String name) {
        // Response parameters take precedence over command parameters of the same mapped name.
        Object value = response.getParameterValue(variable.getMappedName());
        if (value == null && response.getCommand() != null) {
            value = response.getCommand().getParameterValue(variable.getMappedName());
        }
        LOGGER.debug("Writing variable " + name + " value " + value);
        if (value == null) {
            LOGGER.warn("Set a empty variable " + name + ", value " + value);
        }
        return value;
    }
}
