package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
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
 * Every method reads X-API-Version as an int. An absent header binds to 0, and a non-integer
 * header fails binding with 400 under JAX-RS rules. Query and path parameters that fail conversion
 * give 404 instead. So start=abc on getAll, or a non-numeric id on workorderExists, never reaches
 * the implementation. Defaults for getAll are start=0, count=10, sort=id, order=desc and
 * detail=list. The boolean flags follow Boolean.valueOf, so any value other than a
 * case-insensitive "true" means false. startDate and endDate are strings that hold epoch
 * milliseconds, as in the example 1370547483000. The pause, resume, restart, retry and cancel
 * actions take the process id as a query parameter on PUT. Details and delete take it as a path
 * segment. GET and DELETE on /{id} share one path and are told apart only by HTTP method. String
 * ids are handed over unparsed, so numeric validation is up to the implementation.
 * workorderExists, by contrast, binds its id as Long.
 */
@Path("/processes")
public interface IProcessesResource {

	/**
	 * GET providing the accessing to all WorkOrders
	 * this method can get all simple processes or get the filtered list, ordered by  
	 * various parameters
	 * 
	 * <p>Example of request parameters:</p><br>
	 * <p>= Request =</p>
	 * <p>[GET] /ums/r1/processes/</p>
	 * <p>=paging parameters= ?start=0&count=10</p>
	 * <p>=sort and order parameters= ?sort=modifiedDate&order=desc</p>
	 * <p>=various search parameters=
	 * ?titleId=TTV00000000000104005&templateName=t1&status=NEW&startDate=1370547483000&endDate=1370906048000&providerId=1&includeDeleted=true&searchByEndDate=false</p>
	 * 
	 * @param httpRequest - provides access to: cookies and body parameters
	 * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
	 * @param apiVersion - Restful API version from the Headers passed on
	 * @param start - used for paging, marks the starting index of the subset returned
	 * @param count - used for paging, dictates how many objects will be returned from the actual total
	 * @param sort - field the returned list of processes is sorted on.
	 * @param order - asc | desc - ordering direction in respect of sort parameter
	 * @param detail - list | detail the detail level of the data returned, with list containing just a subset of the attributes
	 * @param titleId - id of the related Title, filter
	 * @param templateName - name of the WorkflowProcess Template, filter
	 * @param status - status of the WorkflowProcess defined its current state, can be NEW, REJECTED,COMPLETED,RUNNING or QUEUED, filter
	 * @param startDate - the start starting of specified search period
	 * @param endDate - the end date of specified search period
	 * @param providerId - filter, id of related Provider
     * @param includeDeleted -  indicates whether should deleted processes should be retrieved, defaults to <code>false</code> 
     *                          if omitted.
     * @param searchByEndDate - this flag defines the type of search: if false then search is based on StartDate, can be regarded as 
     *                              default value, when search results include processes that have start date between StartDate and EndDate inclusively.
     *                              if true then search is based on EndDate flag, and will return only those processes which have their EndDate flag set and which EndDate
     *                              is between StartDate and EndDate inclusively.
	 * @return the subset of WorkOrders filtered by various params
	 */
	
    @GET
    @Produces( "application/json" )
    public Response getAll(     
    	@Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @DefaultValue("0") @QueryParam("start") int start,
        @DefaultValue("10") @QueryParam("count") int count,
        @DefaultValue("id") @QueryParam("sort") String sort,
        @DefaultValue("desc") @QueryParam("order") String order,
        @DefaultValue("list") @QueryParam("detail") String detail,
        @QueryParam("titleId") String titleId,
        @QueryParam("templateName") String templateName,
        @QueryParam("status") String status,
        @QueryParam("startDate") String startDate,
        @QueryParam("endDate") String endDate,
        @QueryParam("providerId") String providerId,
        @DefaultValue("false") @QueryParam("includeDeleted") boolean includeDeleted,
        @DefaultValue("false") @QueryParam("searchByEndDate") boolean searchByEndDate);
	
	/**
	 * get statistics for processes completed/failed for today activity, all time activity.
	 * processes with speicified provider id.
	 * @param httpRequest
	 * @param request
	 * @param apiVersion
	 * @param start
	 * @param providerId
	 * @return
	 */
	@GET
    @Produces( "application/json" )
	@Path("/statistics")
	public Response statistics(     
            @Context HttpServletRequest httpRequest,
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @QueryParam("start") String start,
            @QueryParam("providerId") String providerId);
	
	/**
	 * GET providing the details for particular WorkOrder
	 * 
	 * <p>Example of request parameters:</p><br>
	 * <p>= Request =</p>
	 * <p>[GET] /ums/r1/processes/{id}</p>
	 * <p>= Request =</p>
	 * <p>[GET] /ums/r1/processes/232112</p>
	 * 
	 * @param httpRequest - provides access to: cookies and body parameters
	 * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
	 * @param apiVersion - Restful API version from the Headers passed on
	 * @param id - the WorkOrder's/Process id
	 * @return the particular WorkOrder
	 */
    @GET
    @Produces( "application/json" )
    @Path("/{id}")
    public Response getDetails(     
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @PathParam("id") String id);
    
    /**
     * GET Workorder existence status by create Id
     * 
     * @param httpRequest - provides access to: cookies and body parameters
     * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
     * @param apiVersion - Restful API version from the Headers passed on
     * @param id - the WorkOrder's/Process id
     * @return the existence status
     */
    @GET
    @Produces( "application/json" )
    @Path("/{id}/workorderExists")
    public Response isWorkorderExists(     
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @PathParam("id") Long id);
    
    /**
     * GET Workorder possible work order handling status
     * 
     * @param httpRequest - provides access to: cookies and body parameters
     * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
     * @param apiVersion - Restful API version from the Headers passed on
     * @param createId - the create id
     * @return the existence status
     */
    @GET
    @Produces( "application/json" )
    @Path("/actions/getHandlingStatus")
    public Response getWOHandlingStatus(
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @QueryParam("createId") String createId);
    
    /**
     * PUT when request sent to pauseWorkorder
     * 
     * @param httpRequest - provides access to: cookies and body parameters
     * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
     * @param apiVersion - Restful API version from the Headers passed on
     * @param id - the id of WorkFlow for which we try to pauseWorkorder
     * @return the empty response
     */
    @PUT
    @Produces( "application/json" )
    @Path("/actions/pause")
    public Response pauseWorkorder(     
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @QueryParam("id") String id);
    
    /**
     * PUT when request sent to resumeWorkorder
     * 
     * @param httpRequest - provides access to: cookies and body parameters
     * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
     * @param apiVersion - Restful API version from the Headers passed on
     * @param id - the id of WorkFlow for which we try to resuming
     * @return the empty response
     */
    @PUT
    @Produces( "application/json" )
    @Path("/actions/resume")
    public Response resumeWorkorder(     
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @QueryParam("id") String id);
    
    /**
     * PUT when request sent to restartWorkorder
     * 
     * @param httpRequest - provides access to: cookies and body parameters
     * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
     * @param apiVersion - Restful API version from the Headers passed on
     * @param id - the id of WorkFlow for which we try to restartWorkorder
     * @return the empty response
     */
    @PUT
    @Produces( "application/json" )
    @Path("/actions/restart")
    public Response restartWorkorder(     
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @QueryParam("id") String id);
    
    /**
     * PUT when request sent to retryWorkorder
     * 
     * @param httpRequest - provides access to: cookies and body parameters
     * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
     * @param apiVersion - Restful API version from the Headers passed on
     * @param id - the id of WorkFlow for which we try to retryWorkorder
     * @return the empty response
     */
    @PUT
    @Produces( "application/json" )
    @Path("/actions/retry")
    public Response retryWorkorder(     
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @QueryParam("id") String id);
    
    /**
     * PUT when request sent to cancelWorkorder
     * 
     * @param httpRequest - provides access to: cookies and body parameters
     * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
     * @param apiVersion - Restful API version from the Headers passed on
     * @param id - the id of WorkFlow for which we try to cancelWorkorder, the workorder is not deleted
     * but we set it's status to Cancelled
     * @return the empty response
     */
    @PUT
    @Produces( "application/json" )
    @Path("/actions/cancel")
    public Response cancelWorkorder(     
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @QueryParam("id") String id);
    
    /**
     * DELETE when workflow deleted
     * 
     * @param httpRequest - provides access to: cookies and body parameters
     * @param request - used in terms of setting the responses ETAG payload header, to see if the resource has not been modified
     * @param apiVersion - Restful API version from the Headers passed on
     * @param id - the id of WorkFlow for which we try to delete, the workorder is deleted logically but not physically 
     * @return the empty response
     */
    @DELETE
    @Produces( "application/json" )
    @Path("/{id}")
    public Response deleteWorkorder(     
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @PathParam("id") String id);

}
