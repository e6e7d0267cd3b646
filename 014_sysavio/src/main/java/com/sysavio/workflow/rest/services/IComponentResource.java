package com.sysavio.workflow.rest.services;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Resource for the component metadata.
 */
@Path("/component")
public interface IComponentResource {

  /**
   * Returns the component metadata as XML.
   *
   * @param authorization Auth header.
   */
  @Path("")
  @GET
  @Produces(MediaType.APPLICATION_XML)
  public Response getComponentMetadata(@HeaderParam("Authorization") String authorization) throws Exception;

}
