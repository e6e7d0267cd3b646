/*
 * Declares one JAX-RS GET endpoint under /v1/workflow/tasks that takes a user path segment and
 * returns a JSON Response.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path ("/v1/workflow/tasks")
public interface ITasksResource
{
  // The user segment is bound as a decoded String without conversion.
  @GET
  @Path ("/{user}")
  @Produces (MediaType.APPLICATION_JSON)
  public Response get (@Context HttpServletRequest request, @Context Request jaxrsRequest, @HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion,
                       @PathParam ("user") String user);
}
