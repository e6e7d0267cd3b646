package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Interface for the activity resource, which obtains status for general consumption
 */
@Path("/activity")
public interface IActivityResource {

  /**
   * Returns the current application's status.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(@Context HttpServletRequest httpRequest, @Context Request request, @HeaderParam("X-API-Version") int apiVersion, @QueryParam("providerId") String providerId);

}
