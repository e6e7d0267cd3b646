/*
 * JAX-RS contract for the alarms endpoint: a GET on /alarms that produces JSON, takes startTime as
 * a query parameter, and has the request, URI, security and servlet contexts injected.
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

/**
 * Resource (Exposed at "/alarms" path)
 */
@Path ("/alarms")
public interface IAlarmsResource
{
	// Pattern startTime must match, with a 24-hour clock and second precision; AlarmsResource
	// parses with it and quotes it in its 400 error.
	public static final String ALARMS_START_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
		    
    @GET
    @Path ("")
    @Produces (MediaType.APPLICATION_JSON)
    public Response alarms (@QueryParam ("startTime") String startTime, @Context Request request, @Context UriInfo uriInfo, @Context SecurityContext sec, @Context HttpServletRequest httpRequest);
}
