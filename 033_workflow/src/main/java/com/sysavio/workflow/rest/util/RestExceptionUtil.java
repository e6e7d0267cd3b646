/*
 * Builds JAX-RS error responses for common HTTP statuses. Each body has the form {"message":
 * "..."} and comes from RESTException, which JSON-escapes the text.
 */
package com.sysavio.workflow.rest.util;

import javax.ws.rs.core.Response;

public class RestExceptionUtil {

    public static Response createNotFoundResponse(String message) {
		Response.ResponseBuilder builder = Response.status(Response.Status.NOT_FOUND);
		builder.entity(new RESTException(message).getErrorMessage());
		return builder.build();
	}
    
    public static Response createInternalServerErrorResponse(String message) {
		Response.ResponseBuilder builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		builder.entity(new RESTException(message).getErrorMessage());
		return builder.build();
	}
    
    /**
     * Takes no argument; the body always carries the fixed text Not Authorized.
     */
    public static Response createUnauthorizedResponse() {
		Response.ResponseBuilder builder = Response.status(Response.Status.UNAUTHORIZED);
		builder.entity(new RESTException("Not Authorized").getErrorMessage());
		return builder.build();
	}

    public static Response createBadRequestResponse(String message) {
		Response.ResponseBuilder builder = Response.status(Response.Status.BAD_REQUEST);
		builder.entity(new RESTException(message).getErrorMessage());
		return builder.build();
	}
    /**
     * Maps to HTTP 412 with the given message as the body text.
     */
    public static Response createPreConditionFailed(String message) {
		Response.ResponseBuilder builder = Response.status(Response.Status.PRECONDITION_FAILED);
		builder.entity(new RESTException(message).getErrorMessage());
		return builder.build();
	}

}
