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

/**
 * Interface for the process resource.
 */
@Path("/processes")
public interface IProcessesResource {

  /**
   * Returns all processes.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getAll(@Context HttpServletRequest httpRequest, @Context Request request, @HeaderParam("X-API-Version") int apiVersion, @DefaultValue("0") @QueryParam("start") int start,
      @DefaultValue("10") @QueryParam("count") int count, @DefaultValue("id") @QueryParam("sort") String sort, @DefaultValue("desc") @QueryParam("order") String order,
      @DefaultValue("list") @QueryParam("detail") String detail, @QueryParam("titleId") String titleId, @QueryParam("templateName") String templateName,
      @QueryParam("status") String status, @QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate, @QueryParam("providerId") String providerId,
      @DefaultValue("false") @QueryParam("includeDeleted") boolean includeDeleted);

  /**
   * Returns the statistics for the processes.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/statistics")
  public Response statistics(@Context HttpServletRequest httpRequest, @Context Request request, @HeaderParam("X-API-Version") int apiVersion, @QueryParam("start") String startDate,
      @QueryParam("providerId") String providerId);

}
