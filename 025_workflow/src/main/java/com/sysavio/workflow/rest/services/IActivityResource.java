/*
 * Declares a JAX-RS GET endpoint at /v1/workflow/activity that produces JSON and receives the
 * servlet request, the JAX-RS Request, an X-API-Version header and a providerId query.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/v1/workflow/activity")
public interface IActivityResource {
	
	/**
	 * Version defaults to 1 when the header is absent. providerId has no default, so it is null
	 * when omitted.
	 */
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	Response get(@Context
    HttpServletRequest httpServletRequest, 
    @Context
    Request request,
    @HeaderParam("X-API-Version") 
    @DefaultValue("1") 
    int version,
    @QueryParam("providerId") String providerId);
}
