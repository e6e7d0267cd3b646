/*
 * Static helpers that build JAX-RS error responses, each with a status and a JSON body of the form
 * {"errors":[{"code":...,"message":...}]}. Each factory passes either a plain message or a ready
 * list of Error objects to createErrorResponse. That method wraps them in a RESTException only to
 * render this JSON. Plain messages are first split into coded errors by parseErrorMessage.
 */
package com.sysavio.workflow.rest.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;

public class RestExceptionUtil {

    public static Response createNotFoundResponse(String message) {
        return createErrorResponse(Status.NOT_FOUND, message, null);
    }

    public static Response createNotFoundResponse(List<Error> message) {
        return createErrorResponse(Status.NOT_FOUND, null, message);
    }

    public static Response createInternalServerErrorResponse(String message) {
        return createErrorResponse(Status.INTERNAL_SERVER_ERROR, message, null);
    }

    public static Response createInternalServerErrorResponse(List<Error> message) {
        return createErrorResponse(Status.INTERNAL_SERVER_ERROR, null, message);
    }

    public static Response createUnauthorizedResponse() {
        // Uses a fixed message with no code.
        return createErrorResponse(Status.UNAUTHORIZED, "Not Authorized", null);
    }

    public static Response createBadRequestResponse(String message) {
        return createErrorResponse(Status.BAD_REQUEST, message, null);
    }

    public static Response createBadRequestResponse(List<Error> message) {
        return createErrorResponse(Status.BAD_REQUEST, null, message);
    }

    public static Response createPreConditionFailed(String message) {
        return createErrorResponse(Status.PRECONDITION_FAILED, message, null);
    }

    public static Response createPreConditionFailed(List<Error> message) {
        return createErrorResponse(Status.PRECONDITION_FAILED, null, message);
    }

    public static Response createForbiddenResponse(String message) {
        return createErrorResponse(Status.FORBIDDEN, message, null);
    }

    public static Response createConflict(String message) {
        return createErrorResponse(Status.CONFLICT, message, null);
    }

    private static Response createErrorResponse(Status status, String message, List<Error> errors) {
        Response.ResponseBuilder builder = Response.status(status);
        // A null list selects the message path. A non-null list is used as given, even when it is
        // empty.
        if (errors == null) {
            List<Error> errorList = parseErrorMessage(message);
            builder.entity(new RESTException(errorList).getErrorsListAsJSON());
        } else {
            builder.entity(new RESTException(errors).getErrorsListAsJSON());
        }
        return builder.build();
    }

    /**
     * Splits a message into Error entries. A blank message yields an empty list, which renders as
     * {"errors":[]}.
     */
    private static List<Error> parseErrorMessage(String message) {
        List<Error> errors = new ArrayList<Error>();
        if (StringUtils.isBlank(message)) {
            return errors;
        }
        // Matches a whole message that holds two capital letters, a hyphen and three digits, such
        // as "AB-123". Because . does not cross line breaks, the message may span at most two
        // lines, with the break directly before the code.
        String pattern = ".*\\n?[A-Z]{2}\\-\\d{3}.*";
        // A message without such a code becomes a single Error that holds the full text and no
        // code.
        if (!message.matches(pattern)) {
            Error error = new Error();
            error.setMessage(message);
            errors.add(error);
        } else {
            // Example: "AB-123: Queue missing." splits on ':', '.' and newline into "AB-123" and "
            // Queue missing". The first token becomes the code, and the next one, leading space
            // kept, becomes its message.
            StringTokenizer tokenizer = new StringTokenizer(message, ":.\n");
            while (tokenizer.hasMoreTokens()) {
                Error error = new Error();
                String token = tokenizer.nextToken();
                if (token.matches(pattern)) {
                    error.setCode(token);
                    if (tokenizer.hasMoreTokens()) {
                        String errorMessage = tokenizer.nextToken();
                        error.setMessage(errorMessage);
                    }
                } else {
                    // A token that is not a code becomes an error with no code, so text between or
                    // after coded parts is kept as separate entries.
                    error.setMessage(token);
                }
                errors.add(error);
            }
        }
        return errors;
    }
}
