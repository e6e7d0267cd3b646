/*
 * Declares two JAX-RS endpoints under /cms-api: a GET for customized process descriptions and a
 * POST for any path below /processes/v1/. Neither declares @Produces.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/cms-api")
public interface IProcessesNGResource {
    @GET
    @Path("/customized-processes/v1/description")
    Response getApiDescriptions(
    		@Context HttpServletRequest httpServletRequest,
    		@Context Request request);
    
    /**
     * {subPath:.+} matches one or more characters including slashes, so /processes/v1/a/b gives
     * subPath "a/b".
     */
    @POST
    @Path("/processes/v1/{subPath:.+}")
    Response createProcess(@Context HttpServletRequest httpServletRequest,
			@Context Request request, 
			@PathParam("subPath") String subPath);

}
