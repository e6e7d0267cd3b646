package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * REST API inbound operations:
 * 
 * REST Interface to provide access to view and request actions on Work Flows.
 * 
 * All data will be serialised to and from JSON objects.
 */
@Path(value = "/processes")
public interface IProcessesResource {

    /**
     * This will create a workorder.
     * 
     * @return JSON representation for success or failure.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response createProcess(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion);

    /**
     * @param httpRequest
     *            This will be used to retrieve header info
     * @param request
     *            Used by JAX-RS to handle Etag requests
     * @param apiVersion
     *            API version info to be used to if this interface will be
     *            invoked
     * @param start
     *            Paging information, start position from 0
     * @param count
     *            Paging information, the number of records
     * @param sort
     *            Sort property
     * @param order
     *            Sort order, asc or desc
     * @param detail
     *            Representation detail of the returned items
     * @param titleId
     *            Text search for titleId
     * @param templateName
     *            Search by template name
     * @param status
     *            Comma separated working states.
     * @param startDate
     *            Search by start created date on or after (format is
     *            yyyy-MM-dd, e.g. 2013-05-28)
     * @param endDate
     *            Search by start created date on or before (format is
     *            yyyy-MM-dd, e.g. 2013-05-28)
     * @param providerId
     *            Search by provider id
     * @param includeDeleted
     *            Default is false.
     * @param searchByEndDate
     *            If this is true, searching is done using the endDate field.
     *            Default is false.
     * @return JSON representation for search operation. Returned
     *         representation depends on "detail" field.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Response getAll(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("start") @DefaultValue("0") int start,
            @QueryParam("count") @DefaultValue("10") int count, @QueryParam("sort") @DefaultValue("id") String sort,
            @QueryParam("order") @DefaultValue("desc") String order,
            @QueryParam("detail") @DefaultValue("list") String detail, @QueryParam("titleId") String titleId,
            @QueryParam("templateName") String templateName, @QueryParam("status") String status,
            @QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate,
            @QueryParam("providerId") String providerId,
            @QueryParam("includeDeleted") @DefaultValue("false") boolean includeDeleted,
            @QueryParam("searchByEndDate") @DefaultValue("false") boolean searchByEndDate);

    /**
     * This queries statistics.
     * 
     * @param start
     *            Start: for which you want get statistics (format is
     *            yyyy-MM-dd, e.g. 2013-05-28)
     * @param providerId
     *            Search by provider id
     * 
     * @return JSON representation for STATISTICS operation.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/statistics")
    Response statistics(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("start") String start,
            @QueryParam("providerId") String providerId);

    /**
     * @param httpRequest
     *            This will be used to retrieve header info
     * @param request
     *            Used by JAX-RS to handle Etag requests
     * @param apiVersion
     *            API version info to be used to if this interface will be
     *            invoked
     * @param id
     *            Internal database identifier for the workflow data
     * @return JSON representation for WorkOrder details based on Id
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/{id}")
    Response getDetails(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @PathParam("id") String id);

    /**
     * @param httpRequest
     *            This will be used to retrieve header info
     * @param request
     *            Used by JAX-RS to handle Etag requests
     * @param apiVersion
     *            API version info to be used to if this interface will be
     *            invoked
     * @param id
     *            Internal database identifier for the workflow data
     * @return JSON representation true if workorder exists, otherwise false
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/{id}/workorderExists")
    Response isWorkorderExists(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @PathParam("id") Long id);

    /**
     * @param httpRequest
     *            This will be used to retrieve header info
     * @param request
     *            Used by JAX-RS to handle Etag requests
     * @param apiVersion
     *            API version info to be used to if this interface will be
     *            invoked
     * @param createId
     *            Work Order's create Id.
     * @return Json representation of the handling status of the WorkOrder.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/actions/getHandlingStatus")
    Response getWOHandlingStatus(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("createId") String createId);
    
    /**
     * This will pause a workorder.
     * 
     * @return JSON representation for success or failure.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/actions/pause")
    Response pauseWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("id") String id);

    /**
     * This will resume a paused workorder.
     * 
     * @return JSON representation for success
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/actions/resume")
    Response resumeWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("id") String id);

    /**
     * This will restart a workorder.
     * 
     * @return JSON representation for success
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/actions/restart")
    Response restartWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("id") String id);

    /**
     * This will retry a workorder.
     * 
     * @return JSON representation for success
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/actions/retry")
    Response retryWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("id") String id);

    /**
     * This will cancel a workorder.
     * 
     * @return JSON representation for success
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/actions/cancel")
    Response cancelWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @QueryParam("id") String id);

    /**
     * This will archive workorders matching the posted criteria.
     * 
     * @return JSON representation for success or failure.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/actions/archiveByCriteria")
    Response archiveByCriteria(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion);
    
    /**
     * Deletes the work order at /processes/{id}. It shares its path with getDetails and is told
     * apart only by the DELETE method. The id is taken as a String, so non-numeric values reach
     * the implementation and must be rejected there. When the X-API-Version header is absent,
     * JAX-RS supplies 0 for the int parameter. Whether 0 is accepted depends on the
     * implementation: validateRequestHeader alone accepts only 1.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/{id}")
    Response deleteWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion, @PathParam("id") String id);
}
