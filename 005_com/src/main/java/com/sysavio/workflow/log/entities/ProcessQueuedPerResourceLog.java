/*
 * Marks a per-resource status log entry as a queued one; it adds no state of its own, and both
 * constructors pass every value to the parent, so only the text form differs.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Object to maintain a log of the ProcessStatus and AdministrativeStatus updates for each individual resources within the bounds of a ResoureGroup
 */
public class ProcessQueuedPerResourceLog  extends ProcessStatusPerResourceLog {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves every field null, and calling toString on such an instance throws
	 * NullPointerException.
	 */
	public ProcessQueuedPerResourceLog() {}
	
	public ProcessQueuedPerResourceLog(Token token, Node node, TaskInstance taskInstance, ResourceGroup resourceGroup, Resource resource, Date startTime, Date endTime, ProcessStatus operationalStatus, ProcessStatus adminStatus) {
		super(token, node, taskInstance, resourceGroup, resource, startTime, endTime, operationalStatus, adminStatus);
	}
	

	@Override
	public String toString() {
		// Prints the resource group and resource through their own toString, where the parent
		// prints their ids; token, node and both statuses must be non-null, or a
		// NullPointerException is thrown.
		return new StringBuilder("Queued Entry: [")
				.append("token:").append(getToken().getId())
				.append(" node:").append(getNode().getId())
				.append(" taskInstance:").append(getTaskInstance())
				.append(" resourcegroup:").append(getResourceGroup())
				.append(" resource:").append(getResource())
				.append(" startTime:").append(getStartTime())
				.append(" endTime:").append(getEndTime())
				.append(" operationalStatus:").append(getOperationalStatus().name())
				.append(" adminStatus:").append(getAdminStatus().name())
				.append("]")
				.toString();
	}
}
