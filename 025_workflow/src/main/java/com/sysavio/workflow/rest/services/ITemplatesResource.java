/*
 * Declares the JAX-RS contract for work order templates under /v1/workflow/templates: reading one
 * template, paging through the list, adding or removing a selector key, and a rollback action kept
 * out of the generated OpenAPI output. Every method receives the servlet request and the JAX-RS
 * Request through @Context, plus an X-API-Version header that falls back to 1 when absent. Each
 * returns a raw Response, so status codes and bodies are chosen by the implementation rather than
 * by these signatures. The Swagger annotations only shape the published API description, while
 * routing and parameter binding come from the javax.ws.rs annotations.
 */
package com.sysavio.workflow.rest.services;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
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

/**
 * The class-level path is the prefix for every method below. The literal /actions/... paths have
 * two segments, so they cannot collide with the single-segment /{id} template, even apart from
 * their differing HTTP methods.
 */
@Path("/v1/workflow/templates")
public interface ITemplatesResource {

    /**
     * Looks up one template by the single path segment after the prefix, which the summary says
     * may be an ID or a name. A default {id} template matches one segment only, so a name
     * containing a slash cannot reach this method. The response schema is only a reference into
     * the OpenAPI components, so renaming that component changes the published description but not
     * runtime behaviour. A non-numeric X-API-Version header makes the runtime reject the request
     * with 400 before this method is called.
     */
    @GET
    @Path("/{id}")
    @Produces({ MediaType.APPLICATION_JSON })
    @Operation(
        summary = "Retrieves details for the specified Work Order Template by ID or name", 
        tags = { "TemplatesResource" },
        responses = {
        @ApiResponse(
            responseCode = "200", 
            description = "OK", 
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON, 
                schema = @Schema(ref="#/components/schemas/templateDetail", description="Details for the specified Work Order Template."), 
                examples = {
                    @ExampleObject(name = "Sample JSON Response Body", summary = "Sample JSON Response Body", value = 
                    "{"+
                        "\"id\":\"1\","+
                        "\"href\":\"https://203.0.113.10:8443/v1/workflow/templates/27\","+
                        "\"name\":\"Target Title To One Site\","+
                        "\"uuid\":\"27\","+
                        "\"version\":1,"+
                        "\"annotations\":[],"+
                        "\"selectors\":[],"+
                        "\"protectionKeys\":[\"COMMON\"],"+
                        "\"variables\":[{\"name\":\"titleId\",\"type\":\"STRING\",\"displayname\":\"Title Id\","+
                                            "\"required\":true,\"value\":\"\"},"+
                                        "{\"name\":\"siteId\",\"type\":\"STRING\",\"displayname\":\"Site Id\","+
                                            "\"required\":true,\"value\":\"\"}],"+
                        "\"resourceGroups\":[{\"id\":115,\"name\":\"Metadata Enhancement\",\"href\":\"https://203.0.113.10:8443/v1/workflow/resourceGroups/115\","+
                                                "\"queueSize\":0,\"isInternallyAcquired\":true,\"isAllocatable\":true}],"+
                        "\"nodeList\":[{\"nodeId\":\"1\",\"type\":\"START_STATE\",\"name\":\"Start Targeting\",\"href\":\"\","+
                                            "\"nodes\":[]},"+
                                        "{\"nodeId\":\"2\",\"type\":\"AUTO_TASK\",\"name\":\"Create Site Title\",\"href\":\"\","+
                                            "\"nodes\":[]}]"+
                    "}" )}
            )
        ),
        @ApiResponse(
            responseCode = "400", 
            description = "Bad Request"
        ),
        @ApiResponse(
            responseCode = "401", 
            description = "Unauthorized"
        ),
        @ApiResponse(
            responseCode = "403", 
            description = "Forbidden"
        ),
        @ApiResponse(
            responseCode = "404", 
            description = "Not Found"
        ),
        @ApiResponse(
            responseCode = "412", 
            description = "Precondition Failed"
        ),
        @ApiResponse(
            responseCode = "500", 
            description = "Internal Server Error"
        )
        }
    )
    Response get(@Context HttpServletRequest servletRequest, @Context Request request, 
            @Parameter (
                description = "The http header to determine the version of the API to be called.",
                example = "1",
                hidden = true
            )
            @HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion, 
            @Parameter(description = "The specific Work Order template ID or name.", example = "1") @PathParam ("id") String id);

    /**
     * Pages through templates and has no path of its own, so it answers GET on the bare prefix.
     * Missing query parameters take their defaults, so a request with no query string is handled
     * as start=0, count=10, detail=list, category=all. Only filter has no default and arrives as
     * null when omitted. In the sample body, total 28 with count 10 from start 0 gives a next link
     * at start=10; that link is built by the implementation, not here. A non-integer start or
     * count is rejected by the runtime with 404, as JAX-RS does for query parameters.
     */
    @GET
	@Produces( { MediaType.APPLICATION_JSON})
    @Operation(
        summary = "Retrieves a list of Work Order Templates", 
        description = "", 
        tags = { "TemplatesResource" },
        responses = {
        @ApiResponse(
            responseCode = "200", 
            description = "OK", 
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON, 
                schema = @Schema(ref="#/components/schemas/templatesTable"), 
                    examples = {
                @ExampleObject(name = "Sample JSON Response Body", summary = "Sample JSON Response Body", value = 
                "{"+
                    "\"total\":28,"+
                    "\"start\":0,"+
                    "\"count\":10,"+
                    "\"next\":\"https://203.0.113.10:8443/v1/workflow/templates/?start=10\","+
                    "\"templates\":[{\"id\":\"29\",\"href\":\"https://203.0.113.10:8443/v1/workflow/templates/29\",\"name\":\"Execute Saved Search\",\"uuid\":\"29\",\"version\":2},"+
                        "{\"id\":\"28\",\"href\":\"https://203.0.113.10:8443/v1/workflow/templates/28\",\"name\":\"Target Title\",\"uuid\":\"28\",\"version\":34}]"+
                "}" )}
            )
        ),
        @ApiResponse(
            responseCode = "400", 
            description = "Bad Request"
        ),
        @ApiResponse(
            responseCode = "401", 
            description = "Unauthorized"
        ),
        @ApiResponse(
            responseCode = "403", 
            description = "Forbidden"
        ),
        @ApiResponse(
            responseCode = "404", 
            description = "Not Found"
        ),
        @ApiResponse(
            responseCode = "412", 
            description = "Precondition Failed"
        ),
        @ApiResponse(
            responseCode = "500", 
            description = "Internal Server Error"
        )
    }
	)
    Response getAll(@Context HttpServletRequest servletRequest, @Context Request request, 
                    @Parameter (
                        description = "The http header to determine the version of the API to be called.",
                        example = "1",
                        hidden = true
                    )
                    @HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion, 
                    @DefaultValue ("0") @QueryParam ("start") int start, 
                    @DefaultValue ("10") @QueryParam ("count") int count, 
                    @DefaultValue ("list") @QueryParam (value="detail") String detail, 
                    @DefaultValue ("all") @QueryParam (value="category") String category, 
                    @QueryParam (value="filter") String filter);

    /**
     * Attaches a selector key to a template identified by name. Both values come from query
     * parameters with no defaults, so either is null when omitted, and any check for that must
     * happen in the implementation. The 200 body is described only as a message object, whose
     * example shows the template name followed by a version suffix.
     */
    @PUT
    @Path("/actions/addkey")
	@Produces( { MediaType.APPLICATION_JSON })
    @Operation(
        summary = "Adds a selector key to the specified Template", 
        description = "", 
        tags = { "TemplatesResource" },
        responses = {
        @ApiResponse(
            responseCode = "200",
            description = "OK",
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(name = "message", 
                    description = "Message indicating request success or failure.",
                    example = 
                    "{\"message\": \"Given selector key was successfully added to the template Asset Enhance -v4\"}"
                )
            )
        ),
        @ApiResponse(
            responseCode = "400",
            description = "Bad Request"
        ),
        @ApiResponse(
            responseCode = "401",
            description = "Unauthorized"
        ),
        @ApiResponse(
            responseCode = "403",
            description = "Forbidden"
        ),
        @ApiResponse(
            responseCode = "404",
            description = "Not Found"
        ),
        @ApiResponse(
            responseCode = "412",
            description = "Precondition Failed"
        ),
        @ApiResponse(
            responseCode = "500",
            description = "Internal Server Error"
        )
    }
	)
    Response associateKey(@Context HttpServletRequest servletRequest, @Context Request request, 
            @Parameter (
                description = "The http header to determine the version of the API to be called.",
                example = "1",
                hidden = true
            )
            @HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion, 
            @Parameter(description = "Template name.", example = "Asset Enhance") @QueryParam ("templateName") String templateName,
            @Parameter(description = "Selector Key name.", example = "CM205") @QueryParam ("selectorKey") String selectorKey);
            
    /**
     * Detaches a selector key. Unlike the add action, only the selectorKey query parameter is
     * bound, so no template name reaches the implementation through this signature, and a
     * templateName sent by a client is not bound.
     */
    @PUT
    @Path("/actions/removekey")
	@Produces( { MediaType.APPLICATION_JSON })
    @Operation(
        summary = "Removes the specified selector key from the template", 
        description = "", 
        tags = { "TemplatesResource" },
        responses = {
        @ApiResponse(
            responseCode = "200",
            description = "OK",
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(name = "message", 
                    description = "Message indicating request success or failure.",
                    example = 
                    "{\"message\": \"Given selector key was successfully removed from the template Asset Enhance -v4\"}"
                )
            )
        ),
        @ApiResponse(
            responseCode = "400",
            description = "Bad Request"
        ),
        @ApiResponse(
            responseCode = "401",
            description = "Unauthorized"
        ),
        @ApiResponse(
            responseCode = "403",
            description = "Forbidden"
        ),
        @ApiResponse(
            responseCode = "404",
            description = "Not Found"
        ),
        @ApiResponse(
            responseCode = "412",
            description = "Precondition Failed"
        ),
        @ApiResponse(
            responseCode = "500",
            description = "Internal Server Error"
        )
    }
	)
    Response disassociateKey(@Context HttpServletRequest servletRequest, @Context Request request, 
            @Parameter (
                description = "The http header to determine the version of the API to be called.",
                example = "1",
                hidden = true
            )
            @HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion, 
            @Parameter(description = "Selector Key name.", example = "CM205") @QueryParam ("selectorKey") String selectorKey);

    @PUT
    @Path("/actions/rollback")
    @Hidden
    Response  rollbackTemplate(@Context HttpServletRequest servletRequest, @Context Request request, 
                        @QueryParam("force") @DefaultValue("false") boolean force, @HeaderParam ("X-API-Version") @DefaultValue ("1") int apiVersion);

}
