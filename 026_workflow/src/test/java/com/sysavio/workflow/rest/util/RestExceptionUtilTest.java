/*
 * Checks the status and the JSON entity that RestExceptionUtil builds for a bad request and for a
 * forbidden answer.
 */
package com.sysavio.workflow.rest.util;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.core.Response;

import org.junit.Test;

/**
 * The error body of the REST services: a coded message is split into code and message.
 */
public class RestExceptionUtilTest {

    @Test
    public void errorBodyCarriesTheCodeAndMessage() {
        Response coded = RestExceptionUtil.createBadRequestResponse("WF-404: Template is not found");
        assertEquals(400, coded.getStatus());
        // The code ends at the colon, and the message keeps the space that followed it.
        assertEquals("{\"errors\":[{\"code\":\"WF-404\",\"message\":\" Template is not found\"}]}", coded.getEntity());

        Response plain = RestExceptionUtil.createForbiddenResponse("User is not authorized, access denied");
        assertEquals(403, plain.getStatus());
        // Without a code prefix, the entry carries no code key at all.
        assertEquals("{\"errors\":[{\"message\":\"User is not authorized, access denied\"}]}", plain.getEntity());
    }
}
