/*
 * Declares the JAX-RS contract for /resourceGroups. A group can be fetched, and its member
 * resources listed, either by numeric id or by name. Every method produces JSON and takes the
 * X-API-Version header plus the injected servlet and JAX-RS requests.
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

@Path("/resourceGroups")
public interface IResourceGroupsResource {
	
	/**
	 * {id} must convert to Long; a path like /resourceGroups/abc fails that conversion before the
	 * implementation is called. The /name/{name} paths have two segments, so they never match this
	 * one-segment template.
	 */
	@GET()
	@Path("/{id}")
	@Produces("application/json")
	public Response getResourceGroup(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion, 
			@PathParam("id") Long id);
	
	/**
	 * Omitted values default to start 0, count 10, detail list and display ui.
	 */
	@GET()
	@Produces("application/json")
	public Response listResourceGroups(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion,
			@DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("count") int count,
			@DefaultValue("list") @QueryParam("detail") String detail, @DefaultValue("ui") @QueryParam("display") String display);
	
	/**
	 * Lists the resources of the group with this id, paged like the group listing but with no
	 * display option.
	 */
	@GET()
	@Path("/{id}/resources")
	@Produces("application/json")
	public Response listResources(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion,
			@PathParam("id") Long id, @DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("count") int count,
			@DefaultValue("list") @QueryParam("detail") String detail); 
	
	/**
	 * Looks the group up by its name segment instead of the numeric id.
	 */
	@GET()
	@Path("/name/{name}")
	@Produces("application/json")
	public Response getResourceGroupByName(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion, 
			@PathParam("name") String name);
	
	/**
	 * Same paging and detail defaults as listResources, but the group is chosen by name.
	 */
	@GET()
	@Path("/name/{name}/resources")
	@Produces("application/json")
	public Response listResourcesByGroupName(@Context HttpServletRequest request, @Context Request requestIn, @HeaderParam("X-API-Version") int apiVersion,
			@PathParam("name") String name, @DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("count") int count,
			@DefaultValue("list") @QueryParam("detail") String detail); 
}
