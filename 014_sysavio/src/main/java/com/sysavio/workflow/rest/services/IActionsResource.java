package com.sysavio.workflow.rest.services;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

/**
 * Declares a method whose sole purpose is to execute an operation
 * against a process
 */
@Path("/process")
public interface IActionsResource {

  public static final String PERMISSION_WO_VIEW = "WorkOrderManagement_View";

  public static final String PERMISSION_WO_MODIFY = "WorkOrderManagement_Modify";

  /**
   * Receives an operation request and drills down to the correct method call to
   * fulfill that request.
   *
   * @param id The id of the process to perform the operation on
   * @return the operation response
   */
  @POST
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @RolesAllowed( {PERMISSION_WO_MODIFY})
  public Response process(@PathParam("id") String id, @Context HttpServletRequest request, @Context UriInfo uriInfo, @Context SecurityContext sec);

}
