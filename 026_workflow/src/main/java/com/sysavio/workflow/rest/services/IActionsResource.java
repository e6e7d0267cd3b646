package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Contract for REST Service allowing for executing various actions upon related WorkflowProcess,
 * such as restarting, retrying and cancelling.
 */
@Path("/process")
public interface IActionsResource {
	
	/**
	 * POST the parameters with selected action and object's id to perform the actions defined
	 * 
	 * <p>Example of request parameters:</p><br>
	 * <p>= Request =</p>
	 * <p>[POST] /ums/r1/process/3112</p>
	 * <p>Body Json Parameters {"id":3112,"operation":"Retry"} - for example this is post for retrying</p>
	 * 
	 * @param request - provides access to: cookies and body parameters
	 * @param apiVersion - Restful API version from Headers parameters passed on
	 * @param id - the id of WorkflowProcess we choose to perform actions upon
	 * @return the Response builder
	 */	
    @POST
    @Path("{id}")
    @Produces( "application/json" )
    public Response process( 
    	@Context HttpServletRequest request,
    	@HeaderParam("X-API-Version") final int apiVersion,
    	@PathParam("id") String id);
}
