/*
 * Declares operational endpoints under /v1/workflow/utility: one forces work orders to be
 * persisted, and two start or stop a consumer chosen by ID. Each binds the usual X-API-Version
 * header, which defaults to 1.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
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

@Path("/v1/workflow/utility")
public interface IUtilityResource {

    @GET
	@Path ("/force_persist_work_orders")
	@Produces( { MediaType.APPLICATION_JSON })
    Response localWorkOrderFlush (@Context HttpServletRequest servletRequest, @Context Request request, 
        @HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion);

    /**
     * consumerId has no default, so it is null when the query parameter is omitted. The stop
     * endpoint below binds the same parameter the same way.
     */
    @PUT
	@Path ("/startConsumer")
    @Produces( { MediaType.APPLICATION_JSON })
	Response  startConsumer(@Context HttpServletRequest servletRequest, @Context Request request, 
										@HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion,
                                        @QueryParam ("consumerId") String consumerId);

    @PUT
	@Path ("/stopConsumer")
    @Produces( { MediaType.APPLICATION_JSON })
	Response  stopConsumer(@Context HttpServletRequest servletRequest, @Context Request request, 
										@HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion,
                                        @QueryParam ("consumerId") String consumerId);
    
}
