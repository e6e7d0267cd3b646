/*
 * Declares the JAX-RS contract for /processes: a paged, sortable, filterable JSON listing and a
 * statistics view. Each takes the X-API-Version header and gets the servlet and JAX-RS request
 * objects through @Context injection.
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
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/processes")
public interface IProcessesResource   {
		
	/**
	 * When omitted, paging and sorting default to start 0, count 10, sort by id, order desc and
	 * detail list; the string filters from titleId to providerId arrive as null.
	 */
	@GET()
	@Produces("application/json")
	public Response getAll(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion, 
			@DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("count") int count, 
			@DefaultValue("id") @QueryParam("sort") String sort, @DefaultValue("desc") @QueryParam("order") String order, @DefaultValue("list") @QueryParam("detail") String detail, 
			@QueryParam("titleId") String titleId, @QueryParam("templateName") String templateName, 
			@QueryParam("status") String status, @QueryParam("startDate") String startDate, 
			@QueryParam("endDate") String endDate, @QueryParam("providerId") String providerId);

    /**
     * Served at /processes/statistics; the query parameter named start is bound to timeFrame, not
     * to a paging offset.
     */
    @GET()
    @Produces("application/json")
    @Path("/statistics")
	public Response statistics(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion, 
    		@QueryParam("start") String timeFrame, @QueryParam("providerId") String providerId);
}
