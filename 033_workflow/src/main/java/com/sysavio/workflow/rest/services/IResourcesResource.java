/*
 * Declares the JAX-RS contract for /resources: fetch one resource by numeric id or by name, or
 * list resources as paged JSON, each call taking the X-API-Version header.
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

@Path("/resources")
public interface IResourcesResource  {
	
	/**
	 * An id segment that does not convert to Long is rejected before the implementation runs.
	 */
	@GET()
	@Path("/{id}")
	@Produces("application/json")
	public Response getResource(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion,
			@PathParam("id") Long id);
	
	/**
	 * systemId is an optional filter that arrives as null when omitted; paging defaults to start 0
	 * and count 10, detail to list.
	 */
	@GET()
	@Produces("application/json")
	public Response listResources(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion,
			@DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("count") int count,
			@DefaultValue("list") @QueryParam("detail") String detail, @QueryParam("systemId") String systemId);
	
	/**
	 * Served under /resources/name/{name}; the name is passed through as a plain string.
	 */
	@GET()
	@Path("/name/{name}")
	@Produces("application/json")
	public Response getResourceByName(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion,
			@PathParam("name") String name);

}
