/*
 * Declares the JAX-RS endpoint that ComponentService implements: GET /component, answered with
 * XML.
 */
package com.sysavio.workflow.rest.services;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/component")
public interface IComponentService {

    /**
     * Path "" maps to /component itself; a missing Authorization header arrives as null.
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("")
    Response getComponentMetadata(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader);

}
