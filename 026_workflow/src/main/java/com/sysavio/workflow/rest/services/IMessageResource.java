package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * This is POST, but the locale arrives as a query parameter rather than in the body. For example,
 * ?locale=ja_JP.
 */
@Path("/i18nMessages")
public interface IMessageResource 
{
	/**
	 * POST locale parameter and gets the localized messages for that locale as JSON
	 * 
	 * <p>Example of request:</p><br>
	 * <p>= Request =</p>
	 * <p>[POST] /ums/r1/i18nMessages/</p>
	 * <p>?locale=ja_JP</p>
	 *
	 * 
	 * @param locale - the locale we wish to get messages for, such as "en_US"
	 * @return the localized messages for the locale
	 */    
    @POST
    @Path("")
    @Produces( "application/json" )
    public Response i18nMessages( @QueryParam("locale") String locale, @Context HttpServletRequest httpRequest);
}
