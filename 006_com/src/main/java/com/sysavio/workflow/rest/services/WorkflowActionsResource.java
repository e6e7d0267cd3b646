package com.sysavio.workflow.rest.services;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.monitor.core.alarm.IntentOperation;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

public class WorkflowActionsResource implements IWorkflowActionsResource
{
	//
	// Constants.
	//
	private static final Logger logger = Logger.getLogger(WorkflowActionsResource.class);


	@Override
	@SuppressWarnings ("unchecked")
	public Response process (
		String id,
		HttpServletRequest request,
		UriInfo uriInfo,
		SecurityContext sec)
	{
    	// Validate use access.
    	try
    	{
    		validateAccess ();
    	}
    	
    	catch (WorkflowRESTException wfe)
    	{
    		logger.error ("Access denied", wfe);
    		return failure (Status.FORBIDDEN, wfe);
    	}
    	//
    	// Read the intent operation and verify it is supported.
    	//
		IntentOperation operation = null;
    	
    	try
    	{
    		operation = readOperationFromBodyParams (request);
    	}
    	
    	catch (Exception e)
    	{
    		logger.error ("Could not read operation from post data", e);
    		return failure (Status.INTERNAL_SERVER_ERROR, new WorkflowRESTException (e.getMessage ()));
    	}

		if (operation == null)
		{
			return failure (Status.INTERNAL_SERVER_ERROR, new WorkflowRESTException ("Unsupoprted operation"));
		}
    	//
    	// Get the user name.
    	//
    	String userName = null;

		if (sec.getUserPrincipal () != null)
		{
			userName = sec.getUserPrincipal ().getName ();
		}
		//
		// Do the operation.
		//
		switch (operation)
		{
			case Retry :
				return retry (id, userName);
				
			case Restart :
				return restart (id, userName);
		    
			case Cancel :
				return cancel (id, userName);
		    
			default :
				return failure (Status.INTERNAL_SERVER_ERROR, new WorkflowRESTException ("Unsupoprted operation"));
		}
	}
	
	/**
	 * Attempt to retry the process
	 * 
	 * @param id
	 *    Process Id as string.
	 *    
	 * @param userName
	 *    User requesting the process be retried.
	 *    
	 * @return
	 *    202 response on success, failure otherwise.
	 */
	private Response retry (String id, String userName)
	{
		javax.ws.rs.core.Response.ResponseBuilder builder = null;

		try
		{
			// get the process based on provided id.
			WorkflowProcess process = find (id);
			// send it to the process manager to resume from the last failure point.
			CustomToken token = process.getRootToken();
			IProcessManagerService processManager = ServiceRegistry.getDefault ().lookup (IProcessManagerService.class);
			processManager.resume (token);
			logAction(token, userName, "retried");
		}
		
		catch (Exception e)
		{
			logger.error("retry attempt failed on " + id, e);
			return failure (Status.INTERNAL_SERVER_ERROR, new WorkflowRESTException (e.getMessage()));
		}
		
		// 202 accepted status seems appropriate.
		builder = Response.status (Status.ACCEPTED);
		return builder.build();
	}

	/**
	 * Attempt to restart the process
	 * 
	 * @param id
	 *    Process Id as string.
	 *    
	 * @param userName
	 *    User requesting the process be restarted.
	 *    
	 * @return
	 *    202 response on success, failure otherwise.
	 */
	private Response restart (String id, String userName)
	{		
		javax.ws.rs.core.Response.ResponseBuilder builder = null;
		
		try
		{
			WorkflowProcess process = find (id);
			IProcessManagerService processManager = ServiceRegistry.getDefault ().lookup (IProcessManagerService.class);
			Future<CustomToken> future = processManager.cancel(process.getRootToken());
			logAction(process.getRootToken(), userName, "cancelled");
			CustomToken oldToken = future.get ();
			// Verify the token was canceled. It should be UNLESS
			// the processs was already complete. Makes no sense to re-start a completed process.
			// Provide warning message to user
			if (oldToken != null && oldToken.getStatus () != ProcessStatus.CANCELLED)
			{
				logger.info ("restart attempt failed on " + id + ", process could not be cancelled");
				return failure (Status.INTERNAL_SERVER_ERROR, new WorkflowRESTException ("Can not restart. Failed to cancel workorder " + id));
			}
			processManager.restart (process, null);
			logAction (process.getRootToken(), userName, "restarted");
		}
		
		catch (Exception e)
		{
			logger.error ("restart attempt failed on " + id, e);
			return failure (Status.INTERNAL_SERVER_ERROR, new WorkflowRESTException (e.getMessage ()));
		}
		
		// 202 accepted status seems appropriate.
		builder = Response.status (Status.ACCEPTED);
		return builder.build ();
	}		

	/**
	 * Attempt to cancel the process
	 * 
	 * @param id
	 *    Process Id as string.
	 *    
	 * @param userName
	 *    User requesting the process be canceled.
	 *    
	 * @return
	 *    202 response on success, failure otherwise.
	 */
	private Response cancel (String id, String userName)
	{
		javax.ws.rs.core.Response.ResponseBuilder builder = null;

		try
		{
			// get the process based on provided id.
			WorkflowProcess process = find (id);
			// send it to the process manager to be canceled.
			CustomToken token = process.getRootToken();
			IProcessManagerService processManager = ServiceRegistry.getDefault ().lookup (IProcessManagerService.class);
			processManager.cancel (token);
			logAction(token, userName, "cancelled");
		}
		
		catch (Exception e)
		{
			logger.error("cancel attempt failed on " + id, e);
			return failure (Status.INTERNAL_SERVER_ERROR, new WorkflowRESTException (e.getMessage()));
		}
		
		// 202 accepted status seems appropriate.
		builder = Response.status (Status.ACCEPTED);
		return builder.build();
	}
	
	/**
	 * Find the right workflow process
	 * @param id
	 * @return
	 * @throws WorkflowRESTException
	 */
	private WorkflowProcess find (String id) throws WorkflowRESTException
	{
		try
		{
			Long idLong = Long.valueOf (id);
			IPersistenceService service = ServiceRegistry.getDefault().lookup(IPersistenceService.class);
			WorkflowProcess proc = service.get(idLong);
			return proc;
		}
		
		catch (NumberFormatException nfe)
		{
			throw new WorkflowRESTException ("Process with given id " + id + " not found, numeric value is expected for id");
		}
		
		catch (Exception e)
		{
			if ("org.hibernate.ObjectNotFoundException".equalsIgnoreCase(e.getClass().getName()))
			{
				throw new WorkflowRESTException ("Process with given id " + id + " not found");
			}
			
			throw new WorkflowRESTException (e.getMessage());
		}
	}

	/**
	 * Access check hook; currently performs no checks.
	 * @throws WorkflowRESTException
	 */
	private void validateAccess () throws WorkflowRESTException
	{
	}
	
	private Response failure (Status status, WorkflowRESTException wfe)
	{
		javax.ws.rs.core.Response.ResponseBuilder builder = Response.status (status);
		builder.entity (wfe.getErrorAsJSON());
		return builder.build();
	}

	/**
	 * Logs the action a user performed on the process of the given token.
	 */
	private void logAction (
		CustomToken token,
		String userName,
		String action)
	{
		String node = token.getCurrentNode ().getName ();
		String template = token.getProcessInstance ().getProcessDefinition ().getName ();
		logger.info ("[User] " + userName + " " + action + " " + token + " (" + node + "), template " + template);
	}
	
	private IntentOperation readOperationFromBodyParams (
    	HttpServletRequest request) 
    	throws IOException, WorkflowRESTException
    {
    	JsonFactory jfactory = new JsonFactory();
    	JsonParser jparser = jfactory.createJsonParser(request.getReader());
    	ObjectMapper mapper = new ObjectMapper(); // jackson's objectmapper
    	JavaType type = mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, IntentOperation.class);
    	
    	try
    	{
	    	Map<String, IntentOperation> parameters = mapper.readValue(jparser, type);
	    	
	    	if (parameters == null)
	    	{
	    		return null;
	    	}
	    	
	    	return parameters.get("operation");
    	}
    	
    	catch (JsonMappingException jme)
    	{
    		throw new WorkflowRESTException ("Unsupoprted operation");
    	}
    }
}
