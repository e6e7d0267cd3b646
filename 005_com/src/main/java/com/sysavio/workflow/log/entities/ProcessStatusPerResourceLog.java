/*
 * Records, as a jBPM process log, the operational and administrative status of one resource inside
 * a resource group between a start and an end time, tied to a token, node and task instance. The
 * full constructor fills every field at once, and the class has no setters, so values change only
 * through the protected fields, as a subclass could do. The queued subclass reuses all of this and
 * changes only toString.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.ProcessLog;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Object to maintain a log of the ProcessStatus and AdministrativeStatus updates for each individual resources within the bounds of a ResoureGroup
 */
public class ProcessStatusPerResourceLog  extends ProcessLog {

	private static final long serialVersionUID = 1L;

	protected Node node;
	
	protected TaskInstance taskInstance;
	
	protected ResourceGroup resourceGroup;
	
	protected Resource resource;
	
	protected Date startTime;
	
	protected Date endTime;
	
	/**
	 * Operational and administrative status share the ProcessStatus type, and toString prints each
	 * by its enum name.
	 */
	protected ProcessStatus operationalStatus;
	
	protected ProcessStatus adminStatus;

	public ProcessStatusPerResourceLog() {}
	
	public ProcessStatusPerResourceLog(Token token, Node node, TaskInstance taskInstance, ResourceGroup resourceGroup, Resource resource, Date startTime, Date endTime, ProcessStatus operationalStatus, ProcessStatus adminStatus) {

		// token is the field inherited from ProcessLog, assigned here together with this class's
		// own fields.
		this.token = token;
		this.node = node;
		this.taskInstance = taskInstance;
		this.resourceGroup = resourceGroup;
		this.resource = resource;
		this.startTime = startTime;
		this.endTime = endTime;
		this.operationalStatus = operationalStatus;
		this.adminStatus = adminStatus;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public ProcessStatus getAdminStatus() {
		return adminStatus;
	}

	public Date getEndTime() {
		return endTime;
	}

	public Node getNode() {
		return node;
	}

	public ProcessStatus getOperationalStatus() {
		return operationalStatus;
	}

	public Resource getResource() {
		return resource;
	}

	public ResourceGroup getResourceGroup() {
		return resourceGroup;
	}

	public Date getStartTime() {
		return startTime;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	@Override
	public String toString() {
		// Prints ids for token, node, resource group and resource, and prints the task instance
		// and dates through their own toString. A null token, node, resource group, resource or
		// status throws NullPointerException, while a null task instance or date prints as null.
		return new StringBuilder("Status Entry: [")
				.append("token:").append(getToken().getId())
				.append(" node:").append(getNode().getId())
				.append(" taskInstance:").append(getTaskInstance())
				.append(" resourcegroup:").append(getResourceGroup().getId())
				.append(" resource:").append(getResource().getId())
				.append(" startTime:").append(getStartTime())
				.append(" endTime:").append(getEndTime())
				.append(" operationalStatus:").append(getOperationalStatus().name())
				.append(" adminStatus:").append(getAdminStatus().name())
				.append("]")
				.toString();
	}
}
