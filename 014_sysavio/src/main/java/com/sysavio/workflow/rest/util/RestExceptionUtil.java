/*
 * Builds JAX-RS error responses: each factory sets one HTTP status and a body made by
 * RESTException.getErrorMessage, which escapes backslashes, quotes and line breaks. For example,
 * createNotFoundResponse("no such task") gives status 404 with body {"message": "no such task"}.
 * The unauthorized factory takes no text and always sends "Not Authorized".
 */
package com.sysavio.workflow.rest.util;

import javax.ws.rs.core.Response;

public class RestExceptionUtil {

    public static Response createNotFoundResponse(String message) {
        Response.Status status = Response.Status.NOT_FOUND;

        Response.ResponseBuilder builder = Response.status(status);
        // The exception is created only to format the body and is never thrown.
        builder.entity(new RESTException(message).getErrorMessage());
        return builder.build();
    }

    public static Response createInternalServerErrorResponse(String message) {
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;

        Response.ResponseBuilder builder = Response.status(status);
        builder.entity(new RESTException(message).getErrorMessage());
        return builder.build();
    }

    public static Response createUnauthorizedResponse() {
        Response.Status status = Response.Status.UNAUTHORIZED;

        Response.ResponseBuilder builder = Response.status(status);
        builder.entity(new RESTException("Not Authorized").getErrorMessage());
        return builder.build();
    }

    public static Response createBadRequestResponse(String message) {
        Response.Status status = Response.Status.BAD_REQUEST;

        Response.ResponseBuilder builder = Response.status(status);
        builder.entity(new RESTException(message).getErrorMessage());
        return builder.build();
    }

    public static Response createPreConditionFailed(String message) {
        Response.Status status = Response.Status.PRECONDITION_FAILED;

        Response.ResponseBuilder builder = Response.status(status);
        builder.entity(new RESTException(message).getErrorMessage());
        return builder.build();
    }
}
