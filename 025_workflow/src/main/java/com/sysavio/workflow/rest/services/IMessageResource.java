/*
 * Declares a JAX-RS POST endpoint at /v1/workflow/i18nMessages that produces JSON and receives a
 * locale query parameter and the servlet request.
 */
package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/workflow/i18nMessages")
public interface IMessageResource {
	/**
	 * locale is passed as unparsed text and is null when the query parameter is missing.
	 */
	@POST
	@Path("")
	@Produces(MediaType.APPLICATION_JSON)
	Response i18nMessages(@QueryParam("locale") String locale, @Context HttpServletRequest httpServletRequest);
}
