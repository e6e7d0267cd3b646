/*
 * JAX-RS contract for POST /process/{id}, which acts on the workflow process with that id and
 * answers in JSON. RolesAllowed names the modify permission as the role a caller must hold.
 */
package com.sysavio.workflow.rest.services;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

/**
 * Resource (Exposed at "/process" path)
 */
@Path ("/process")
public interface IWorkflowActionsResource
{
	public static final String PERMISSION_WO_VIEW = "WorkOrderManagement_View";
	public static final String PERMISSION_WO_MODIFY = "WorkOrderManagement_Modify";
		    
    // The path id arrives as a string; WorkflowActionsResource parses it as a long and rejects
    // non-numeric values with an error.
    @POST
    @Path ("{id}")
    @Produces ("application/json")
    @RolesAllowed ({PERMISSION_WO_MODIFY})
    public Response process (
    	@PathParam ("id")
    	String processId,

    	@Context
    	HttpServletRequest request,

    	@Context
    	UriInfo uriInfo,

    	@Context
    	SecurityContext sec
    );
}
