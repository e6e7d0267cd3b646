/*
 * Runs one action (retry, restart or cancel) on a workflow process chosen by its numeric id, after
 * checking the API version and the WorkOrderManagement_Modify role. process first calls
 * validateRequest, whose permission check stores the caller's principal in the inherited nsp
 * field, and only then reads the user name from it. It then reads the action from the JSON body
 * and dispatches to one handler. Retry and restart publish a message through the message producer
 * service, while cancel calls IProcessManagerService directly. Each handler answers 202 Accepted
 * on success and turns any exception into a 500 response carrying the exception message as JSON.
 */
package com.sysavio.workflow.rest.services;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.internal.IWorkOrderLoader;
import com.sysavio.workflow.driver.internal.WorkflowProcessConvertor;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.monitor.core.alarm.IntentOperation;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.RESTException;
import com.sysavio.workflow.web.util.ServiceLookup;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class ActionsResource extends RestServiceBase implements IActionsResource {

    private static final String WO_MODIFY_PERMISSION = "WorkOrderManagement_Modify";
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ActionsResource.class));

    @Override
    public Response process(HttpServletRequest httpRequest,
                            int apiVersion,
                            String id) {
        // Special handling to keep APIVersion as optional. Value of 0 indicates case where
        // X-API-Version is not present in the header.
        if (apiVersion == 0) {
            // A missing header arrives as 0 and is treated as version 1, the only value
            // validateRequestHeader accepts, so any other explicit version is still rejected.
            apiVersion = 1;
        }

        // Must run before nsp.getUserName(), because checkPermission inside validateRequest is
        // what assigns nsp for this request.
        Response response = validateRequest(httpRequest, apiVersion, WO_MODIFY_PERMISSION);
        if (response != null) {
            logger.error(INVALID_API_VERSION_HEADER + apiVersion);
            return response;
        }

        IntentOperation operation = null;
        try {
            // The body must be a JSON object whose values are IntentOperation constant names, for
            // example {"operation":"Retry"}. An unknown name raises a mapping error, which arrives
            // here as "Unsupoprted operation".
            operation = readOperationFromBodyParams(httpRequest);
        } catch (Exception e) {
            // for invalid parameters and missing header errors 500 returned instead of 400
            logger.error("Could not read operation from post data", e);
            return failure(Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
        }

        // Reached when the body is JSON null or has no "operation" key.
        if (operation == null) {
            return failure(Status.INTERNAL_SERVER_ERROR, new RESTException("Unsupoprted operation"));
        }

        String userName = nsp.getUserName();
        switch (operation) {
            case Retry:
                return retry(id, userName);
            case Restart:
                return restart(id, userName);
            case Cancel:
                return cancel(id, userName);
            default:
                // for invalid parameters and missing header errors 500 returned instead of 400
                return failure(Status.INTERNAL_SERVER_ERROR, new RESTException("Unsupoprted operation"));
        }
    }

    @Override
    protected IJSONSerializer getSerializer(Object resource, JsonGenerator generator) {
        // Not in use for Actions
        return null;
    }

    /**
     * Loads the process, refuses unless it reports it can be retried, publishes a retry message
     * and logs the action. A 202 means the message was published, not that the retry has finished.
     */
    private Response retry(String id, String userName) {
        ResponseBuilder builder = null;
        try {
            WorkflowProcess process = find(id);
            // Assert.notNull throws IllegalArgumentException on null, so a missing process becomes
            // a 500 through the catch below.
            Assert.notNull(process, "Cannot find WorkflowProcess by id #" + id + " .");

            if (!process.getCanBeRetried()) {
                // Thrown only to reach the catch, so that its text becomes the error body returned
                // to the client.
                throw new TokenLocatorException("Retry from status " + process.getStatus()+ " is not allowed");
            }

            WorkflowMessage retryMessage = WorkflowProcessConvertor.toRetryMessage(process);
            ServiceLookup.findMessageProducerService().publish(ComponentType.WORKFLOW_API_RETRY, retryMessage);
            
            logAction(process.getRootToken(), userName, "retried");
        } catch (Exception e) {
            logger.error("retry attempt failed on " + id, e);
            return failure(Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
        }
        // update status to 202
        builder = Response.status(Status.ACCEPTED);
        return builder.build();
    }

    /**
     * Same sequence as retry, but gated on getCanBeRestarted and published under
     * WORKFLOW_API_RESTART.
     */
    private Response restart(String id, String userName) {
        ResponseBuilder builder = null;
        try {
            WorkflowProcess process = find(id);
            Assert.notNull(process, "Cannot find WorkflowProcess by id #" + id + " .");

            if (!process.getCanBeRestarted()) {
                throw new TokenLocatorException("Restart from status " + process.getStatus() + " is not allowed");
            }

            WorkflowMessage restartMessage = WorkflowProcessConvertor.toRestartMessage(process);
            ServiceLookup.findMessageProducerService().publish(ComponentType.WORKFLOW_API_RESTART, restartMessage);
            
            logAction(process.getRootToken(), userName, "restarted");
        } catch (Exception e) {
            logger.error("restart attempt failed on " + id, e);
            return failure(Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
        }
        // update status to 202
        builder = Response.status(Status.ACCEPTED);
        return builder.build();
    }

    /**
     * Unlike retry and restart, makes no eligibility check here and cancels the root token in this
     * thread through the process manager.
     */
    private Response cancel(String id, String userName) {
        ResponseBuilder builder = null;
        try {
            WorkflowProcess process = find(id);
            Assert.notNull(process, "Cannot find WorkflowProcess by id #" + id + " .");

            CustomToken token = process.getRootToken();
            IProcessManagerService processManager = ServiceRegistry
                    .getDefault().lookup(IProcessManagerService.class);
            processManager.cancel(token);

            logAction(token, userName, "cancelled");
        } catch (Exception e) {
            logger.error("cancel attempt failed on " + id, e);
            return failure(Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
        }
        // update status to 202
        builder = Response.status(Status.ACCEPTED);
        return builder.build();
    }

    /**
     * Parses id as a Long, so "abc" gives the numeric-id error. The loader's result is returned as
     * is, and callers assert that it is not null.
     */
    private WorkflowProcess find(String id) throws RESTException {
        try {
            Long idLong = Long.valueOf(id);
            IWorkOrderLoader service = ServiceRegistry.getDefault().lookup(IWorkOrderLoader.class);
            WorkflowProcess proc = service.get(idLong);
            return proc;
        } catch (NumberFormatException nfe) {
            throw new RESTException("Process with given id " + id + " not found, numeric value is expected for id");
        } catch (Exception e) {
        	// Matches by exact class name, so no Hibernate type is needed at compile time;
        	// subclasses of that exception fall through to the generic message.
        	if ("org.hibernate.ObjectNotFoundException".equalsIgnoreCase(e.getClass().getName())) {
        		throw new RESTException("Process with given id " + id + " not found");
        	}
            throw new RESTException(e.getMessage());
        }
    }

    /**
     * Builds the error response with the RESTException's JSON as its entity; no media type is set
     * here.
     */
    private Response failure(Status status, RESTException wfe) {
        ResponseBuilder builder = Response.status(status);
        builder.entity(wfe.getErrorAsJSON());
        return builder.build();
    }

    /**
     * Produces lines such as "[User] user1 retried <token> (nodeName), template T" from the
     * token's current node and its process definition name.
     */
    private void logAction(CustomToken token, String userName, String action) {
    	String node = token.getCurrentNode().getName();
    	String template = token.getProcessInstance().getProcessDefinition().getName();
    	logger.info("[User] "+userName+" "+ action +" "+ token + " (" + node + "), template " + template);
    }

    /**
     * Malformed JSON raises a parse exception, which is an IOException and not a
     * JsonMappingException, so it propagates and process reports its own message as a 500.
     */
    @SuppressWarnings("unchecked")
	private IntentOperation readOperationFromBodyParams(HttpServletRequest httpRequest) throws IOException, RESTException {
		JsonFactory jfactory = new JsonFactory();
		JsonParser jparser = jfactory.createJsonParser(httpRequest.getInputStream());
		ObjectMapper mapper = new ObjectMapper();
		// Every value in the body map, not only "operation", must deserialize as an
		// IntentOperation, or the whole read fails.
		JavaType type = mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, IntentOperation.class);
		try {
			Map<String, IntentOperation> parameters = mapper.readValue(jparser, type);
			if (parameters == null) {
				return null;
			}
			return parameters.get("operation");
		}
		// for invalid parameters and missing header errors 500 returned instead of 400
		catch (JsonMappingException jme) {
			throw new RESTException("Unsupoprted operation");
		}
	}
}
