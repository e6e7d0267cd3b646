package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * A separate REST resource used for utility handling.
 */
@Path(value = "/utility")
public interface IUtilityResource {
	/**
     * default flush to persistence storage with local database
     * 
     * @return JSON representation for success or failure.
     */
    @GET
    @Path(value = "/force_persist_work_orders")
    @Produces(MediaType.APPLICATION_JSON)
    Response localWorkOrderFlush(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion);
    
    /**
     * start the consumer
     * 
     * @param consumerId
     *            The consumer Id to be started.
     * @return JSON representation for success or failure.
     */
    @PUT
    @Path(value = "/startConsumer")
    @Produces(MediaType.APPLICATION_JSON)
    Response startConsumer(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("consumerId") String consumerId);
    
    /**
     * stop the consumer
     * 
     * @param consumerId
     * 				  The consumer Id to be stopped.
     * @return JSON representation for success or failure.
     */
    @PUT
    @Path(value = "/stopConsumer")
    @Produces(MediaType.APPLICATION_JSON)
    Response stopConsumer(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("consumerId") String consumerId);
    
}
