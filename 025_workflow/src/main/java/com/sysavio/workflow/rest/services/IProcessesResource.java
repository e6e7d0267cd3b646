/*
 * Declares the JAX-RS contract for work-order processes under /v1/workflow/processes, with OpenAPI
 * annotations that document each operation; no logic lives here, so implementing classes supply
 * the behaviour. Every method receives the servlet request and the JAX-RS Request through @Context
 * injection, plus an X-API-Version header that falls back to 1 when absent. Every method returns a
 * raw Response, so status codes and bodies are set by the implementation. Request bodies are
 * described only in OpenAPI annotations and are never bound to a method parameter. Literal
 * sub-paths such as /statistics and /actions/... sit beside the /{id} template and take precedence
 * over it in matching.
 */
package com.sysavio.workflow.rest.services;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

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
 * Processes resource
 */
@Path("/v1/workflow/processes")
public interface IProcessesResource {

    /**
     * The operation requires a JSON body naming a template, a priority and template parameters,
     * yet the method binds no body parameter, so the payload reaches the implementation only
     * through the injected HttpServletRequest or Request. The apiVersion header is an int: a
     * non-numeric value fails conversion and JAX-RS answers 400 before the method runs, while a
     * missing header yields 1. The documented success body carries the createId, which getDetails
     * also accepts as its id.
     */
    @POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
    @Operation(summary = "Creates a Work Order with a specified template, priority and template parameters",
            description = "The response returns the <code>createId</code>.",
            requestBody = @RequestBody(description = "Inside Operation"),
            tags={ "ProcessesResource", }, responses = {
            @ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(name = "createId", description = "Unique ID assigned by the client once a request message is sent.", example = "{\"createId\": \"349ba9d9-cf2c-4283-bce0-5db3178bff7e\"}"))),
            @ApiResponse(responseCode = "400", description = "Bad Request"),
            @ApiResponse(responseCode = "401", description = "Unauthorized"),
            @ApiResponse(responseCode = "403", description = "Forbidden"),
            @ApiResponse(responseCode = "500", description = "Internal Server Error"),
            @ApiResponse(responseCode = "503", description = "Service Unavailable")})
    @RequestBody(description = "Creates a Work Order with a specified template, priority and template parameters.", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(name = "requestTemplate", ref = "#/components/schemas/requestTemplate"), examples = { @ExampleObject(name = "Sample JSON Request Body", value = "{\"templateName\": \"Trigger Content Processing\",\"priority\": \"P20\",\"parameters\":{\"titleId\": \"10\",\"titleId\": \"examplecorp\"}}", summary = "Template parameters to create a Work Order.")}))
    Response createProcess(
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @Parameter(description = "The http header to determine the version of the API to be called.", example="1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion);
    
    /**
     * Paging and filtering come entirely from query parameters. With none supplied, the call
     * behaves as start=0, count=10, sort=id, order=desc, detail=list, includeDeleted=false and
     * searchByEndDate=false, which means the first ten work orders in descending id order. The
     * sample response's next link uses start=10, which is start plus count (0 + 10). An omitted
     * string filter reaches the implementation as null rather than an empty string. start and
     * count are ints bound from the query, so a non-numeric value fails conversion, which JAX-RS
     * reports as 404 rather than 400. The date filters arrive as unparsed strings.
     */
    @GET
	@Produces({ MediaType.APPLICATION_JSON })
    @Operation(summary = "Retrieves all Work Orders", tags={ "ProcessesResource" }, responses = {
            @ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(ref = "#/components/schemas/processesTable"), examples = { @ExampleObject(name = "Sample JSON Response Body", value = "{\"total\":2,\"start\":0,\"count\":10,\"next\":\"https://10.116.49.187:8443/v1/workflow/processes?start=10\",\"processes\":[{\"id\":30,\"href\":\"https://10.116.49.187:8443/v1/workflow/processes/30\"},{\"id\":29,\"href\":\"https://10.116.49.187:8443/v1/workflow/processes/29\"}]}", summary = "Sample JSON Response Body")})),
            @ApiResponse(responseCode = "400", description = "Bad Request"),
            @ApiResponse(responseCode = "401", description = "Unauthorized"),
            @ApiResponse(responseCode = "403", description = "Forbidden"),
            @ApiResponse(responseCode = "404", description = "Not Found"),
            @ApiResponse(responseCode = "412", description = "Precondition Failed"),
            @ApiResponse(responseCode = "500", description = "Internal Server Error")})
    Response getAll(
            @Context HttpServletRequest httpRequest,
            @Context Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example="1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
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
     * Hidden keeps this operation out of the generated OpenAPI document but does not stop JAX-RS
     * from serving it. The literal /statistics path has more literal characters than /{id}, so GET
     * /statistics is routed here instead of being read as a work-order id by getDetails. Unlike in
     * getAll, start is a String with no default, so an omitted value arrives as null and any
     * parsing is left to the implementation.
     */
    @GET
	@Produces({ MediaType.APPLICATION_JSON })
    @Path("/statistics")
    @Hidden
    Response statistics(
            @Context HttpServletRequest httpRequest,
            @Context Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example="1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
            @QueryParam("start") String start,
            @QueryParam("providerId") String providerId);

    /**
     * id is a String because, as the operation summary states, the segment may hold either the
     * numeric work order id or the createId returned by createProcess; a numeric type would reject
     * the second form. The sample body shows id 21 and its createId together, so either value
     * names that work order. deleteWorkorder uses the same path template, and JAX-RS tells the two
     * apart only by HTTP method.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}")
    @Operation(summary = "Retrieves details of the specified Work Order by Work Order ID or Work Order create ID", tags = {
            "ProcessesResource" }, responses = {
                    @ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/processeDetail"), examples = { @ExampleObject(name = "Sample JSON Response Body", value = "{\"id\":21,\"href\":\"https://10.116.49.187:8443/v1/workflow/processes/21\",\"createId\":\"349ba9d9-cf2c-4283-bce0-5db3178bff7e\",\"status\":\"COMPLETED\",\"adminstatus\":\"COMPLETED\",\"templateId\":7,\"template\":\"Export Package To Folder - v62\",\"current\":\"End\",\"priority\":\"P10\",\"start\":\"2016-10-21 22:57:32\",\"end\":\"2016-10-21 22:57:33\",\"titleId\":\"11\",\"providerId\":\"partner1.com\"}", summary = "Sample JSON Response Body") }) ),
                    @ApiResponse(responseCode = "400", description = "Bad Request"),
                    @ApiResponse(responseCode = "401", description = "Unauthorized"),
                    @ApiResponse(responseCode = "403", description = "Forbidden"),
                    @ApiResponse(responseCode = "404", description = "Not Found"),
                    @ApiResponse(responseCode = "412", description = "Precondition Failed"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error") })
    Response getDetails(@Context HttpServletRequest httpRequest, @Context Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example = "1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
            @Parameter(description = "Process identification number or Unique ID assigned by the client once a request message is sent", example = "1") @PathParam("id") String id);

    /**
     * The id here is a Long, unlike the String id of getDetails, so only numeric ids reach the
     * method. A value such as a createId fails path-parameter conversion, and JAX-RS returns 404
     * without calling the implementation. The path has two segments, so it never collides with the
     * single-segment /{id} template. The header carries no OpenAPI description because the whole
     * operation is hidden.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/workorderExists")
    @Hidden
    Response isWorkorderExists(
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
        @PathParam("id") Long id);
    
    /**
     * The work order is identified by createId passed as a query parameter rather than a path
     * segment. A request that omits it still matches, and the method receives null. The literal
     * /actions/getHandlingStatus path keeps this GET apart from /{id}, which matches one segment
     * only.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON })
    @Path("/actions/getHandlingStatus")
    @Hidden
    Response getWOHandlingStatus(@Context HttpServletRequest httpRequest, @Context  Request request,
            @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
            @QueryParam("createId") String createId);
    
    /**
     * The pause, resume, restart, retry and cancel actions all share this shape: PUT on a literal
     * /actions/... path with the target in the id query parameter, answering 202 because the
     * change is only scheduled. Because id is a query parameter, a missing id arrives as null
     * instead of failing path matching, so checking it rests with the implementation. The accepted
     * statuses are documented per action in the parameter description, and 409 is listed as the
     * conflict response.
     */
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/actions/pause")
    @Operation(summary = "Pauses the specified Work Order", tags = {
            "ProcessesResource" }, responses = {
                    @ApiResponse(responseCode = "202", description = "Accepted", content = @Content(mediaType = "application/json", schema = @Schema(name = "message", description = "Message indicating request success or failure.", example = "{\"message\": \"Work Order is scheduled to paused.\"}"))),
                    @ApiResponse(responseCode = "403", description = "Forbidden"),
                    @ApiResponse(responseCode = "409", description = "Conflict"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error") })
    Response pauseWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example = "1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
            @Parameter(description = "Work Order identification number.<br>"
                    + "This API can only work on parent Work Orders, and the following Work Order statuses are NOT supported:<br>"
                    + "PAUSED<br>CANCELLED<br>ARCHIVED<br>ERROR<br>COMPLETED", example = "1") @QueryParam("id") String id);

    /**
     * Resume accepts only a parent work order whose status is PAUSED, which is exactly a status
     * that pause refuses, so pause followed by resume is the documented round trip. The id stays a
     * String query parameter, so format checks happen in the implementation rather than in JAX-RS
     * conversion.
     */
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/actions/resume")
    @Operation(summary = "Resumes the specified Work Order which is paused", tags = {
            "ProcessesResource" }, responses = {
                    @ApiResponse(responseCode = "202", description = "Accepted", content = @Content(mediaType = "application/json", schema = @Schema(name = "message", description = "Message indicating request success or failure.", example = "{\"message\": \"Work Order is scheduled to resumed.\"}"))),
                    @ApiResponse(responseCode = "403", description = "Forbidden"),
                    @ApiResponse(responseCode = "409", description = "Conflict"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error") })
    Response resumeWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example = "1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
            @Parameter(description = "Work Order identification number.<br>"
                    + "This API can only work on parent Work Orders, and the Work Order status needs to be PAUSED.", example = "1") @QueryParam("id") String id);

    /**
     * Restart accepts only CANCELLED, ERROR and COMPLETED, all of which pause rejects, so the
     * statuses the two actions accept never overlap. Unlike pause, this operation documents no 400
     * or 404 response, which leaves 409 as the documented outcome for a work order in the wrong
     * state.
     */
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/actions/restart")
    @Operation(summary = "Restarts the specified Work Order", tags = {
            "ProcessesResource" }, responses = {
                    @ApiResponse(responseCode = "202", description = "Accepted", content = @Content(mediaType = "application/json", schema = @Schema(name = "message", description = "Message indicating request success or failure.", example = "{\"message\": \"Work Order is scheduled to restarted.\"}"))),
                    @ApiResponse(responseCode = "403", description = "Forbidden"),
                    @ApiResponse(responseCode = "409", description = "Conflict"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error") })
    Response restartWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example = "1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
            @Parameter(description = "Work Order identification number.<br>"
                    + "This API can only work on parent Work Orders, and only the following Work Order statuses are supported:<br>"
                    + "CANCELLED<br>ERROR<br>COMPLETED", example = "1") @QueryParam("id") String id);

    /**
     * Retry is documented for ERROR work orders and for BRANCHED ones in which one branched work
     * order has failed. Unlike restart, it therefore accepts a BRANCHED parent.
     */
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/actions/retry")
    @Operation(summary = "Retries the specified Work Order", tags = {
            "ProcessesResource" }, responses = {
                    @ApiResponse(responseCode = "202", description = "Accepted", content = @Content(mediaType = "application/json", schema = @Schema(name = "message", description = "Message indicating request success or failure.", example = "{\"message\": \"Work Order is scheduled to retried.\"}"))),
                    @ApiResponse(responseCode = "403", description = "Forbidden"),
                    @ApiResponse(responseCode = "409", description = "Conflict"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error") })
    Response retryWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example = "1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
            @Parameter(description = "Work Order ID. This request can only work on parent Work Orders "
                    + "AND Work Orders whose status is one of the following:<br>" + "ERROR <br>"
                    + "BRANCHED: one of branched Work Order is FAILED.", example = "1") @QueryParam("id") String id);

    /**
     * Cancel is documented for any parent status except CANCELLED, ARCHIVED and COMPLETED. A
     * cancelled work order can then be restarted or deleted, because both of those actions list
     * CANCELLED among their accepted statuses.
     */
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/actions/cancel")
    @Operation(summary = "Cancels the specified Work Order", tags = {
            "ProcessesResource" }, responses = {
                    @ApiResponse(responseCode = "202", description = "Accepted", content = @Content(mediaType = "application/json", schema = @Schema(name = "message", description = "Message indicating request success or failure.", example = "{\"message\": \"Work Order is scheduled to cancelled.\"}"))),
                    @ApiResponse(responseCode = "403", description = "Forbidden"),
                    @ApiResponse(responseCode = "409", description = "Conflict"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error") })
    Response cancelWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example = "1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
            @Parameter(description = "Work Order ID. This request can only work on parent Work Orders, "
                    + "and Work Orders whose status is NOT one of the following:<br>" + "CANCELLED<br>" + "ARCHIVED<br>"
                    + "COMPLETED", example = "1") @QueryParam("id") String id);

    /**
     * The body is a JSON array of criteria objects, as in the samples, yet it is not bound to a
     * parameter, so the implementation reads it from the injected request. The first sample holds
     * two objects. One has a titleId list, an ERROR status and an errorTime from/to window; the
     * other has a single titleId and only an upper time bound, which shows that a criterion may
     * leave fields out. Child work orders cannot be named as criteria, and archiving a parent
     * archives its children with it.
     */
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/actions/archiveByCriteria")
    @Operation(summary = "Archives all failed Work Orders according to the specified criteria",
        description = "When archiving the parent Work Orders, the child Work Orders are also archived.",
        requestBody = @RequestBody(description = "Inside Operation"),
        tags={ "ProcessesResource" }, responses = {
            @ApiResponse(responseCode = "202", description = "Accepted", content = @Content(mediaType = "application/json", schema = @Schema(name = "message", description = "Message indicating the request success or failure.", example = "{\"message\":\"Work Orders are scheduled to archived.\"}"))),
            @ApiResponse(responseCode = "400", description = "Bad Request"),
            @ApiResponse(responseCode = "403", description = "Forbidden"),
            @ApiResponse(responseCode = "404", description = "Not Found"),
            @ApiResponse(responseCode = "500", description = "Internal Server Error"),})
    @RequestBody(description = "Criteria of Work Order to Archive", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(name = "archiveItem", ref = "#/components/schemas/archiveItem", description = "The API does not support archiving the child Work Orders apart from their parent Work Order, which means it is not supported to archive Work Orders with child Work Order IDs as the archiving criteria.")), examples = { @ExampleObject(name = "Archive Work Orders with multiple criteria arrays", value = "[{\"titleId\":[1,2,3,4,5],\"status\":\"ERROR\",\"errorTime\":{\"from\":\"2019-08-29 12:12:12\",\"to\":\"2019-08-29 16:16:16\"}},{\"titleId\":6,\"status\":\"ERROR\",\"errorTime\":{\"to\":\"2019-08-29 16:16:16\"}}]", summary = "Archive Work Orders with multiple criteria arrays"), @ExampleObject(name = "Archive Work Orders with one critera array", value = "[{\"includeInprocess\":\"true\"}]", summary = "Archive Work Orders with one critera array") }))
    Response archiveByCriteria(@Context HttpServletRequest httpRequest, @Context  Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example="1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion);

	/**
	 * DELETE shares the /{id} template with getDetails and also takes id as a String, but its
	 * documentation speaks only of the work order id, not the createId. Only CANCELLED, ARCHIVED,
	 * FAILED and COMPLETED work orders are listed as deletable, so a running one must be cancelled
	 * first. The 202 response means the deletion is scheduled rather than finished.
	 */
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}")
    @Operation(summary = "Deletes the specified Work Order", tags = {
            "ProcessesResource" }, responses = {
                    @ApiResponse(responseCode = "202", description = "Accepted", content = @Content(mediaType = "application/json", schema = @Schema(name = "message", description = "Message indicating request success or failure.", example = "{\"message\": \"Work Order is scheduled to deleted.\"}"))),
                    @ApiResponse(responseCode = "403", description = "Forbidden"),
                    @ApiResponse(responseCode = "409", description = "Conflict"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error") })
    Response deleteWorkorder(@Context HttpServletRequest httpRequest, @Context Request request,
            @Parameter(description = "The http header to determine the version of the API to be called.", example = "1", hidden = true) @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion,
            @Parameter(description = "Work Order ID. "
                    + "Only Work Orders whose status is one of the following can be deleted:\n" + "<br>CANCELLED<br>"
                    + "ARCHIVED<br>" + "FAILED<br>" + "COMPLETED", example = "1") @PathParam("id") String id);
    
}
