/*
 * Answers a health-check request with a plain-text body naming this node's cluster role, either
 * "nodeRole: master" or "nodeRole: slave". The role comes from a cluster service that is looked up
 * in the default ServiceRegistry on first use and then kept in a field.
 */
package com.sysavio.workflow.rest.services.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.rest.services.IWorkflowHealthCheck;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class WorkflowHealthCheck implements IWorkflowHealthCheck {
	private static final Logger logger = Logger.getLogger(WorkflowHealthCheck.class);
	/**
	 * Filled lazily by getClusterService; stays null until the first health check.
	 */
	private IClusterService clusterService;
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.rest.services.IWorkflowHealthCheck#getHealthStatus(javax.servlet.http.HttpServletRequest, javax.ws.rs.core.Request, int)
	 */
	@Override
	public Response getHealthStatus(HttpServletRequest servletRequest, Request request, int apiVersion) {
		logger.debug("checking workflow health");
		
		// Each request asks the cluster service afresh, so the answer follows role changes without
		// caching.
		final String nodeRole = isMaster() ? "master" : "slave";
		final String response = "nodeRole: " + nodeRole;
		
		return Response.ok(response, "text/plain").build();
	}

    /**
     * Protected, so a subclass can decide the role without going through the cluster service.
     */
    protected boolean isMaster() {
        return getClusterService().isMaster();
    }

    private IClusterService getClusterService() {
        // Only the first call performs the registry lookup; later calls reuse the stored
        // reference.
        if(this.clusterService == null) {
            this.clusterService = (IClusterService) ServiceRegistry.getDefault().lookup(IClusterService.class);
        }

        return this.clusterService;
    }



}
