/*
 * Declares the JAX-RS contract for resource groups: fetching one group by numeric id or by name,
 * paging through groups, paging through a group's resources by id or by name, and switching a
 * group's allocatable flag through PUT actions. Every method produces JSON and takes the
 * X-API-Version header as an int, which is 0 when the header is absent. Paging parameters default
 * to start 0 and count 10, and the detail level defaults to "list".
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * All paths below are relative to this segment; the literal "name" and "actions" segments keep
 * those routes apart from the single-segment "/{id}" template.
 */
@Path("/resourceGroups")
public interface IResourceGroupsResource {

    /**
     * The id is bound as a Long, so a non-numeric segment fails conversion and the method is not
     * invoked.
     */
    @GET
    @Path("/{id}")
    @Produces( "application/json" )
    public Response getResourceGroup(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @PathParam("id") Long id);    
    
    /**
     * "/name/x" has two segments and so never matches the one-segment "/{id}" route above.
     */
    @GET
    @Path("/name/{name}")
    @Produces( "application/json" )
    public Response getResourceGroupByName(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @PathParam("name") String name);        
    
    /**
     * Returns list of groups
     * @param httpRequest
     * @param request
     * @param apiVersion 
     * @param start index
     * @param count number of entities to retrieve
     * @param detail is either 'list' or 'detail'
     * @param display is either 'ui' or 'api'
     * @return
     */
    @GET
    @Produces( "application/json" )
    public Response listResourceGroups(     
        @Context HttpServletRequest httpRequest, 
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @DefaultValue("0") @QueryParam("start") int start,
        @DefaultValue("10") @QueryParam("count") int count,
        @DefaultValue("list") @QueryParam("detail") String detail,
        @DefaultValue("ui") @QueryParam("display") String display);

    /**
     * Pages through the resources of the group with the given numeric id, using the same start,
     * count and detail defaults as the group listing.
     */
    @GET
    @Path("/{id}/resources")
    @Produces( "application/json" )
    public Response listResources(
        @Context HttpServletRequest httpRequest, 
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @PathParam("id") Long id,
        @DefaultValue("0") @QueryParam("start") int start,
        @DefaultValue("10") @QueryParam("count") int count,
        @DefaultValue("list") @QueryParam("detail") String detail);

    /**
     * Same paging as the id-based route, but the group is chosen by its name from the path.
     */
    @GET
    @Path("/name/{name}/resources")
    @Produces( "application/json" )
    public Response listResourcesByGroupName(     
        @Context HttpServletRequest httpRequest, 
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @PathParam("name") String name,
        @DefaultValue("0") @QueryParam("start") int start,
        @DefaultValue("10") @QueryParam("count") int count,
        @DefaultValue("list") @QueryParam("detail") String detail);

    /**
     * Enable/Disable work order allocation to the Resource Group by ID
     *  
     * @param httpRequest
     * @param request
     * @param apiVersion 
     * @param id - the id of the Resource Group
     * @return Resource Group JSON object
     */
    @PUT
    @Path("/actions/enableQueue")
    @Produces( "application/json" )
    public Response enableResourceGroupAllocatableFlag(
            @Context HttpServletRequest httpRequest,
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @QueryParam("id") Long id);

    /**
     * Counterpart of enableQueue; the id comes from the query string, so a request without it
     * binds null rather than failing to match.
     */
    @PUT
    @Path("/actions/disableQueue")
    @Produces( "application/json" )
    public Response disableResourceGroupAllocatableFlag(
            @Context HttpServletRequest httpRequest,
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @QueryParam("id") Long id);
}
