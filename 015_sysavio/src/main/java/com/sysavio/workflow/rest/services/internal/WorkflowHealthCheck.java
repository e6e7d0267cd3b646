/*
 * Answers a health probe from this node's cluster membership. When the cluster instance's
 * lifecycle service reports running, it returns 200 with plain text naming the node's role;
 * otherwise it returns 503 with no body. The cluster service is looked up lazily and kept, and
 * both it and isMaster are protected so tests can override them.
 */
package com.sysavio.workflow.rest.services.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.google.common.annotations.VisibleForTesting;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.rest.services.IWorkflowHealthCheck;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class WorkflowHealthCheck implements IWorkflowHealthCheck {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(WorkflowHealthCheck.class));

	private IClusterService clusterService;

	@Override
	public Response getHealthStatus(HttpServletRequest servletRequest,
			Request request,
			int apiVersion) {
		logger.debug("checking workflow health");

		if (getClusterService().getInstance().getLifecycleService().isRunning()) {

			// The body reads nodeRole: master or nodeRole: slave, depending on isMaster.
			String nodeRole = isMaster() ? "master" : "slave";

			String response =
					"nodeRole: " + nodeRole;

			return Response.ok(response, "text/plain").build();
		}
		return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
	}

	@VisibleForTesting
	protected boolean isMaster() {
		return getClusterService().isMaster();
	}

	@VisibleForTesting
	protected IClusterService getClusterService() {
		if (clusterService == null) {
			this.clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
		}
		return clusterService;
	}
}
