/*
 * Declares the JAX-RS contract for /templates: a JSON lookup of one template by numeric id and a
 * paged JSON listing.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/templates")
public interface ITemplatesResource {
	
	/**
	 * The {id} segment must convert to Long before this method is called.
	 */
	@GET()
	@Path("/{id}")
	@Produces("application/json")
	public Response get(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion, 
			@PathParam("id") Long id);
	
	/**
	 * Omitted values default to start 0, count 10, detail list and category all; the category
	 * query parameter arrives as templateCategory.
	 */
	@GET()
	@Produces("application/json")
	public Response getAll(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion, 
			@DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("count") int count, 
			@DefaultValue("list") @QueryParam("detail") String detail, @DefaultValue("all") @QueryParam("category") String templateCategory);

}
