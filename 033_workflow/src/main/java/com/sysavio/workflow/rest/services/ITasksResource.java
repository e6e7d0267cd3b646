/*
 * Declares the JAX-RS contract for GET /tasks/{user}, returning JSON for the user segment of the
 * path, which is passed in as a plain string along with the X-API-Version header.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/tasks")
public interface ITasksResource   {
		
	@GET()
	@Path("/{user}")
	@Produces("application/json")
	public Response get(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion, 
			@PathParam("user") String user);
	
}
