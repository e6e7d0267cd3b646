/*
 * Declares a JAX-RS POST endpoint at /v1/workflow/process/{id} that produces JSON and receives the
 * servlet request, the API version header and the id segment.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/workflow/process")
public interface IActionsResource {
	
	/**
	 * A missing X-API-Version header gives version 1. A non-integer value fails JAX-RS conversion
	 * before the method runs.
	 */
	@POST
	@Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
	Response process(@Context
    HttpServletRequest httpServletRequest, 
	@HeaderParam("X-API-Version") @DefaultValue("1") 
	int version,
	@PathParam("id") String id);
}
