/*
 * Declares a JAX-RS GET endpoint at /v1/workflow/alarms that produces JSON and receives a
 * startTime query string with request, URI, security and servlet contexts.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

@Path("/v1/workflow/alarms")
public interface IAlarmsResource {
    /**
     * As an interface field this is implicitly public static final. HH means a 24-hour clock.
     */
    String ALARMS_START_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    @GET
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    Response alarms(@QueryParam("startTime") String startTime, @Context
    Request request, @Context
    UriInfo uriInfo, @Context
    SecurityContext securityContext, @Context
    HttpServletRequest httpServletRequest);
}
