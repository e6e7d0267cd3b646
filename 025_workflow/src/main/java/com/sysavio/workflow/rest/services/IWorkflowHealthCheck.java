/*
 * Exposes GET /health as plain text, outside the versioned /v1 prefix. Like the other resources,
 * it still binds an X-API-Version header that defaults to 1.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/health")
public interface IWorkflowHealthCheck 
{
	
	@GET 
	@Produces( { MediaType.TEXT_PLAIN }) 
    public Response getHealthStatus (@Context HttpServletRequest servletRequest, @Context Request request, 
    								@HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion);
}
