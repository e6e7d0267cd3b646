/*
 * Declares the JAX-RS contract for workflow resource groups under /v1/workflow/resourceGroups: two
 * PUT actions that switch a group's allocatable flag, GET lookups of a group by numeric id or by
 * name, a paged listing of all groups, and paged listings of one group's resources. Every method
 * receives the servlet request and the JAX-RS Request by context injection, plus an X-API-Version
 * header that becomes 1 when absent. The behaviour lives in an implementing class; this interface
 * fixes only routing, parameter binding and the OpenAPI description, in which only the group
 * listing is documented.
 */
package com.sysavio.workflow.rest.services;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/v1/workflow/resourceGroups")
public interface IResourceGroupsResource
{
    /**
     * Marked deprecated and hidden from the generated OpenAPI document, yet still routed at PUT
     * /actions/enableQueue. The group id comes from the query string rather than the path; since
     * it is a boxed Long, a request without id reaches the implementation as null instead of being
     * rejected.
     */
    @Deprecated
    @PUT
    @Path("/actions/enableQueue")
    @Produces(MediaType.APPLICATION_JSON)
    @Hidden
    Response enableResourceGroupAllocatableFlag(@Context HttpServletRequest request, @Context Request req,
                                                @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion, @QueryParam("id") Long id);

    /**
     * Mirrors the enable action on /actions/disableQueue, with the same deprecated and hidden
     * markers and the same null id when the query parameter is left out.
     */
    @Deprecated
    @PUT
    @Path("/actions/disableQueue")
    @Produces(MediaType.APPLICATION_JSON)
    @Hidden
    Response disableResourceGroupAllocatableFlag(@Context HttpServletRequest request, @Context Request req,
                                                 @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion, @QueryParam("id") Long id);


    // Resource Group APIs

    @GET
    @Path("/{id}")
    @Hidden
    @Produces(MediaType.APPLICATION_JSON)
    Response getResourceGroup(@Context HttpServletRequest request, @Context Request req,
                              @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion, @PathParam("id") Long atomId);


    /**
     * A literal segment outranks a template under JAX-RS matching, so GET /name/abc binds here
     * with name "abc" rather than reaching the id lookup. The name is one path segment, so a group
     * name containing a slash cannot be addressed through this route.
     */
    @GET
    @Path("/name/{name}")
    @Hidden
    @Produces(MediaType.APPLICATION_JSON)
    Response getResourceGroupByName(@Context HttpServletRequest request, @Context Request req,
                                    @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion, @PathParam("name") String atomName);



    @GET
    @Operation(summary = "Retrieves all Workflow Resource groups",
            tags = {"ResourceGroup"},
            requestBody = @RequestBody(description = "Inside Operation"),
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK",
                            content = {
                                    @Content(
                                            mediaType = "application/json",
                                            schema = @Schema(ref="#/components/schemas/resourceGroupList"),
                                            examples = {
                                                    @ExampleObject(
                                                            name = "Sample Response Body in JSON", summary = "Sample Response Body in JSON",
                                                            value = "{\n" +
                                                                    "\"total\": 6,\n"+
                                                                    "\"start\": 0,\n" +
                                                                    "\"count\": 10,\n" +
                                                                    "\"resourceGroups\": [{\n" +
                                                                    "\"id\": 127,\n" +
                                                                    "\"name\": \"ffmpeg\",\n" +
                                                                    "\"href\": \"https://203.0.113.10:8443/v1/workflow/resourceGroups/127\",\n" +
                                                                    "\"queueSize\": 0,\n" +
                                                                    "\"isInternallyAcquired\": true,\n" +
                                                                    "\"isAllocatable\": true\n" +
                                                                    "},\n" +
                                                                    "{\n" +
                                                                    "\"id\": 130,\n" +
                                                                    "\"name\": \"File Management Subsystem\",\n" +
                                                                    "\"href\": \"https://203.0.113.10:8443/v1/workflow/resourceGroups/130\",\n" +
                                                                    "\"queueSize\": 0,\n" +
                                                                    "\"isInternallyAcquired\": true,\n" +
                                                                    "\"isAllocatable\": true\n" +
                                                                    "},\n" +
                                                                    "{\n" +
                                                                    "\"id\": 123,\n" +
                                                                    "\"name\": \"File Subsystem\",\n" +
                                                                    "\"href\": \"https://203.0.113.10:8443/v1/workflow/resourceGroups/123\",\n" +
                                                                    "\"queueSize\": 0,\n" +
                                                                    "\"isInternallyAcquired\": true,\n" +
                                                                    "\"isAllocatable\": true\n" +
                                                                    "},\n" +
                                                                    "{\n" +
                                                                    "\"id\": 115,\n" +
                                                                    "\"name\": \"Metadata Enhancement\",\n" +
                                                                    "\"href\": \"https://203.0.113.10:8443/v1/workflow/resourceGroups/115\",\n" +
                                                                    "\"queueSize\": 40255,\n" +
                                                                    "\"isInternallyAcquired\": true,\n" +
                                                                    "\"isAllocatable\": true\n" +
                                                                    "},\n" +
                                                                    "{\n" +
                                                                    "\"id\": 137,\n" +
                                                                    "\"name\": \"Variable Functions\",\n" +
                                                                    "\"href\": \"https://203.0.113.10:8443/v1/workflow/resourceGroups/137\",\n" +
                                                                    "\"queueSize\": 0,\n" +
                                                                    "\"isInternallyAcquired\": true,\n" +
                                                                    "\"isAllocatable\": true\n" +
                                                                    "}\n" +
                                                                    "]\n" +
                                                                    "}"
                                                    )
                                            }
                                    )
                            }
                    ),
                    @ApiResponse(responseCode = "400", description = "Bad Request"),
                    @ApiResponse(responseCode = "401", description = "Unauthorized"),
                    @ApiResponse(responseCode = "403", description = "Forbidden"),
                    @ApiResponse(responseCode = "404", description = "Not Found"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error")
            }
    )
    @Produces(MediaType.APPLICATION_JSON)
    Response listResourceGroups(@Context HttpServletRequest request, @Context Request req,
                                @HeaderParam("X-API-Version")  @Parameter(hidden = true,description = "The http header to determine the version of the API to be called.", example = "1") @DefaultValue("1") int apiVersion,
                                @QueryParam("start") @Parameter(description = "Offset of pagination.") @DefaultValue("0") int start,
                                @QueryParam("count") @Parameter(description = "How many rows on search result.") @DefaultValue("10") int count,
                                @QueryParam("detail") @Parameter(schema = @Schema(allowableValues = {"full", "summary", "list", "handledStatusOnly"}),
                                        description = "Enum values supported for the level of detail in the representation of a resource.") @DefaultValue("list") String detail,
                                @QueryParam("display") @Parameter(description = "If the value is <code>ui</code> or blank, only the Workflow Resource Groups chosen to be shown in dashboard are displayed; otherwise, all the Workflow Resource Groups are displayed.",
                                        example = "all") @DefaultValue("ui") String display);

    /**
     * Shares the default paging and detail values of the group listing, but the group is chosen by
     * its numeric id in the path. Ranked by literal characters, this template outranks
     * /name/{name}. GET /name/resources therefore lands here with id "name", and the failed Long
     * conversion returns 404 instead of the by-name lookup of a group called resources.
     */
    @GET
    @Path("/{id}/resources")
    @Hidden
    @Produces(MediaType.APPLICATION_JSON)
    Response listResources(@Context HttpServletRequest request, @Context Request req,
                           @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion, @PathParam("id") Long atomId,
                           @DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("count") int count,
                           @DefaultValue("list") @QueryParam("detail") String detail);


    /**
     * By-name counterpart of the resource listing, with the same defaults: start 0, count 10 and
     * detail list. A group name must be a single path segment, and the fixed trailing resources
     * segment separates this route from the plain by-name lookup.
     */
    @GET
    @Path("/name/{name}/resources")
    @Hidden
    @Produces(MediaType.APPLICATION_JSON)
    Response listResourcesByGroupName(@Context HttpServletRequest request, @Context Request req,
                                      @HeaderParam("X-API-Version") @DefaultValue("1") int apiVersion, @PathParam("name") String groupName,
                                      @DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("count") int count,
                                      @DefaultValue("list") @QueryParam("detail") String detail);

}
