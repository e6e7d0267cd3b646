/*
 * Handles a POST that asks to retry, restart or cancel one workflow process named by the path id.
 * process() defaults the API version, validates the request against a modify permission, reads the
 * "operation" value from the JSON body and dispatches to retry, restart or cancel. Each of those
 * loads the process through find, acts on it, writes an audit line through logAction and answers
 * 202 Accepted. Retry and restart publish a message to the message producer service after checking
 * that the process allows the step, while cancel calls the process manager directly. Failures
 * after validation are turned by failure() into a 500 whose body is the RESTException's JSON.
 */
package com.sysavio.workflow.rest.services;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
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

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * The ActionsResource REST service allows for executing various actions upon related WorkflowProcess,
 * such as restarting, retrying and cancelling.
 */
public class ActionsResource extends RestServiceBase implements IActionsResource {
	
	/**
	 * Permission name handed to validateRequest, so every operation this resource offers needs the
	 * same modify right.
	 */
	private static final String WO_MODIFY_PERMISSION = "WorkOrderManagement_Modify";
	
    private static final Logger logger =
        Logger.getLogger(ActionsResource.class);

    @Override
    public Response process(HttpServletRequest request, 
    		final int apiVersion, 
    		String id) {
    	
    	final int validApiVersion;
    	// A missing X-API-Version header binds to the int default 0, which is mapped to version 1
    	// before validation.
    	if(apiVersion == 0) {//API version not passed on
    		validApiVersion = 1;//Set to the currently only possible API version
    	} else {
    		validApiVersion = apiVersion;
    	}    	
    	
    	// A null result means the request passed; any non-null response is returned to the client
    	// unchanged.
    	Response failureResponse = validateRequest(request, validApiVersion, WO_MODIFY_PERMISSION);
    	if (failureResponse != null) {
            logger.error("Invalid API Version header: " + validApiVersion);
    		return failureResponse;
    	}
    	
    	//get operation from body params:
    	
    	IntentOperation operation = null;
    	// Any exception here, including the RESTException raised for an operation name the enum
    	// does not know, becomes a 500 carrying that exception's message.
    	try {
    		operation = readOperationFromBodyParams(request);
    	} catch(Exception e) {
            logger.error("Could not read operation from post data", e);
            return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
    	}
    	
    	// a body without an "operation" entry yields no operation
    	if (operation == null) {
            return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException("Unsupoprted operation"));
    	}
    	
    	// The user name is only used in the audit line written by logAction.
    	String userName = nsp.getUserName();
    	
    	Response actionResponse = null;
    	// Any IntentOperation constant other than these three reaches the default branch and gets
    	// the same 500 as a missing operation.
    	switch(operation) {
	    	case Retry:
	            actionResponse = retry(id, userName);
	            break;
	            
	    	case Restart:
	            actionResponse = restart(id, userName);
	            break;
	            
	    	case Cancel:
	            actionResponse = cancel(id, userName);
	            break;
	            
	    	default:
	            return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException("Unsupoprted operation"));
    	}
    	
    	return actionResponse;
    }

    /**
     * Returns null; every response in this class is built from a status code and, on error, the
     * RESTException JSON, without a serializer.
     */
    @Override
    protected IJSONSerializer getSerializer(Object context, JsonGenerator generator) {
        return null;
    }
    
    /**
     * pushes Retry message onto the Bus to perform retrying of WorkflowProcess
     */
    private Response retry(String id, String userName) {
    	// Assert.notNull throws IllegalArgumentException when find returns null, and the catch
    	// below turns it into a 500 whose body carries that message.
    	Response.ResponseBuilder builder = null;
        try {
            WorkflowProcess process = find(id);
            Assert.notNull(
                process, "Cannot find WorkflowProcess by id #" + id + " .");
            
            // The exception is thrown only to reach the shared catch, so a process in a
            // non-retryable status yields a 500 naming that status.
            if( !process.getCanBeRetried() ) {
            	throw new TokenLocatorException("Retry from status " + process.getStatus() + " is not allowed" );
            }

            WorkflowMessage retryMessage = WorkflowProcessConvertor.toRetryMessage(process);
            ServiceLookup.findMessageProducerService().publish(ComponentType.WORKFLOW_API_RETRY, retryMessage);

            // Logged only after publish returns without throwing, so an audit line means the
            // message was handed to the producer.
            logAction(process.getRootToken(), userName, "retried");
        } catch (Exception e) {
            logger.error("retry attempt failed on " + id, e);
            return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
        }

        // Reached only when the whole try block succeeded; 202 reflects that only a message was
        // published here.
        builder = Response.status(Response.Status.ACCEPTED);
        return builder.build();
    }
    
    /**
     * pushes Restart message onto the Bus to perform restarting of WorkflowProcess
     */
    private Response restart(String id, String userName) {
    	Response.ResponseBuilder builder = null;
        try {
            WorkflowProcess process = find(id);
            Assert.notNull(
                process, "Cannot find WorkflowProcess by id #" + id + " .");

            // Same gate as retry, but using the restartable flag; a refusal becomes a 500 naming
            // the current status.
            if( !process.getCanBeRestarted() ) {
            	throw new TokenLocatorException("Restart from status " + process.getStatus() + " is not allowed" );
            }

            WorkflowMessage restartMessage = WorkflowProcessConvertor.toRestartMessage(process);
            ServiceLookup.findMessageProducerService().publish(ComponentType.WORKFLOW_API_RESTART, restartMessage);

            logAction(process.getRootToken(), userName, "restarted");
        } catch (Exception e) {
            logger.error("restart attempt failed on " + id, e);
            return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
        }

        builder = Response.status(Response.Status.ACCEPTED);
        return builder.build();
    }

    /**
     * cancels WorkflowProcess
     */
    private Response cancel(String id, String userName) {
    	Response.ResponseBuilder builder = null;
    	try {
            WorkflowProcess process = find(id);
            Assert.notNull(process, "Cannot find WorkflowProcess by id #" + id + " .");

            // The cancel acts on the root token, and unlike retry and restart no status check is
            // made before calling the process manager.
            CustomToken token = process.getRootToken();
            IProcessManagerService processManager = (IProcessManagerService)ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
            processManager.cancel(token);

            // The token's node and process definition are read after the cancel, so an exception
            // there still yields a 500 even though the cancel has already run.
            logAction(token, userName, "cancelled");
        } catch (Exception e) {
            logger.error("cancel attempt failed on " + id, e);
            return failure(Response.Status.INTERNAL_SERVER_ERROR, new RESTException(e.getMessage()));
        }
    	
        builder = Response.status(Response.Status.ACCEPTED);
        return builder.build();
    }

    /**
     * Parses the id as a long and loads the process through the work order loader; the result may
     * be null, which callers check. Example: "3112x" throws NumberFormatException and becomes a
     * "numeric value is expected" RESTException.
     */
    private WorkflowProcess find(String id) throws RESTException {
    	
        try {
            Long idLong = Long.valueOf(id);
            IWorkOrderLoader service = (IWorkOrderLoader)ServiceRegistry.getDefault().lookup(IWorkOrderLoader.class);
            WorkflowProcess proc = service.get(idLong);                    
            return proc;
            
        } catch (NumberFormatException nfe) {
            throw new RESTException(
                "Process with given id " + id + " not found, numeric value is expected for id");
        } catch (Exception e) {
            // Matches the exact class name as a string, so only that class gets the "not found"
            // message; a subclass of it falls to the generic branch below.
            if ("org.hibernate.ObjectNotFoundException".equalsIgnoreCase(e.getClass().getName())) {
                throw new RESTException("Process with given id " + id + " not found");
            } else {
                throw new RESTException(e.getMessage());
            }
        }
    }

    /**
     * Builds a response with the given status and the exception's JSON as entity.
     */
    private Response failure(Response.Status status, RESTException wfe) {
        Response.ResponseBuilder builder = Response.status(status);
        builder.entity(wfe.getErrorAsJSON());
        return builder.build();
    }
    
    /**
     * this is useful way of tracking every action which affects WorkflowProcess definition's Stage status, for example:
     * [User] admin restarted 1233 (SystemCircuitedStage), template MyTestProcess
     */
    private void logAction(CustomToken token, String userName, String action) {
        // Needs the token to have a current node and a process instance with a definition; a null
        // along that chain throws to the caller's catch.
        String node = token.getCurrentNode().getName();
        String template = token.getProcessInstance().getProcessDefinition().getName();
        logger.info("[User] " + userName + " " +
              action + " " + token + " (" + node + "), template " + template );
    }
    
    /**
     * the action, one of the following, will be read from body params:
     * 1) restart
     * 2) retry
     * 3) cancel
     * @param request
     */
    
	private IntentOperation readOperationFromBodyParams(HttpServletRequest request) throws IOException, RESTException {

		// Reads the request body once through its reader, so nothing else can consume the body
		// before this call.
		JsonFactory jfactory = new JsonFactory();		
		JsonParser jparser = jfactory.createJsonParser(request.getReader());

		ObjectMapper mapper = new ObjectMapper();

		// Every value in the body object is read as an IntentOperation, so each value, not just
		// "operation", must map to an enum constant, or the JsonMappingException below is raised.
		JavaType type = mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, IntentOperation.class);
		try {
			Map<String, IntentOperation> parameters = mapper.readValue(jparser, type);
			// A body that is the JSON literal null yields a null map; the caller treats a null
			// operation as unsupported.
			if (parameters == null) {
				return null;
			}
			// A body without an "operation" key also returns null.
			return parameters.get("operation");
		} catch(JsonMappingException jme) {
			throw new RESTException("Unsupoprted operation");
		}
	}
}
