/*
 * Declares the JAX-RS contract for resources: fetch by numeric id or by name, a paged listing with
 * an optional systemId, PUT actions to set a resource online or offline, and create, update and
 * delete. Every method produces JSON and takes the X-API-Version header as an int, 0 when absent.
 * None of the methods declares an entity parameter, so request bodies are reachable only through
 * the injected HttpServletRequest.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * The "/{id}" template is shared by GET, PUT and DELETE below, and the HTTP method alone decides
 * which one handles a request.
 */
@Path("/resources")
public interface IResourcesResource {

    /**
     * A non-numeric id fails conversion to Long and the method is not invoked.
     */
    @GET
    @Path("/{id}")
    @Produces( "application/json" )
    public Response getResource(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @PathParam("id") Long id);    
    
    /**
     * The literal "name" segment makes this a two-segment path, so it never collides with the
     * "/{id}" route.
     */
    @GET
    @Path("/name/{name}")
    @Produces( "application/json" )
    public Response getResourceByName(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @PathParam("name") String name);        
    
    /**
     * Defaults to start 0, count 10 and detail "list"; systemId has no default and is null when
     * the query parameter is omitted.
     */
    @GET
    @Produces( "application/json" )
    public Response listResources(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @DefaultValue("0") @QueryParam("start") int start,
            @DefaultValue("10") @QueryParam("count") int count,
            @DefaultValue("list") @QueryParam("detail") String detail,
            @QueryParam("systemId") String systemId);

    /**
     * The resource is chosen by the id query parameter, which binds null when missing.
     */
    @PUT
    @Path("/actions/online/")
    @Produces( "application/json" )
    public Response setResourceOnline(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @QueryParam("id") Long id);    
    
    /**
     * Mirror of the online action, taking the same id query parameter.
     */
    @PUT
    @Path("/actions/offline/")
    @Produces( "application/json" )
    public Response setResourceOffline(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @QueryParam("id") Long id);        
       
    /**
     * No body parameter is declared, so the payload of the new resource is available only through
     * httpRequest.
     */
    @POST
    @Produces( "application/json" )
    public Response createResource(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion);   
    
    /**
     * Like create, the updated fields must be read from httpRequest; the path id only names the
     * target.
     */
    @PUT
    @Path("/{id}")
    @Produces( "application/json" )
    public Response updateResource(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, 
            @PathParam("id") Long id);    
    
    /**
     * Same path as the GET and PUT above; only the DELETE method routes here.
     */
    @DELETE
    @Path("/{id}")
    @Produces( "application/json" )
    public Response deleteResource(     
            @Context HttpServletRequest httpRequest, 
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @PathParam("id") Long id);   

}
