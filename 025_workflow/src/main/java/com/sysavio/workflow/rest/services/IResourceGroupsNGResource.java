/*
 * Declares the JAX-RS contract for partial updates of a resource group addressed by id or name,
 * documented through OpenAPI annotations. The single method returns a raw Response, so the
 * implementation decides status and body.
 */
package com.sysavio.workflow.rest.services;

import com.sysavio.workflow.rest.util.PATCH;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Unlike the processes resource, this interface reads no X-API-Version header, so no API version
 * reaches its requests.
 */
@Path("/v1/workflow/resource-group")
public interface IResourceGroupsNGResource {
	
	@PATCH
	@Path("/{idOrName}")
	@Produces({ MediaType.APPLICATION_JSON })
    @Operation(summary = "Updates resource group properties",
		requestBody = @RequestBody( description = "Inside Operation"),
		tags={ "ResourceGroup" }, responses = {
		@ApiResponse(responseCode = "400", description = "Could be one of the following: 1. Required ID missing. 2. Attribute does not support patch. 3. More than one resource group found."),
		@ApiResponse(responseCode = "400", description = "Bad Request"),
		@ApiResponse(responseCode = "404", description = "Not Found"), 
		@ApiResponse(responseCode = "500", description = "Internal Server Error")})
    @RequestBody(description = "Update resource group's attribute", 
		required = true,
        content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(name = "Schema", description = "Schema", example = "example1"),
        examples = { 
        	@ExampleObject(name = "Update allocatable", value = "{\"allocatable\": true}", 
		            summary = "Update resource group allocatable as true")}))
	    Response updateResourceGroup(@Context HttpServletRequest httpRequest,@Context Request request,
	            @Parameter(description = "The resource group's ID or name string.") @PathParam("idOrName") String idOrName);

}
