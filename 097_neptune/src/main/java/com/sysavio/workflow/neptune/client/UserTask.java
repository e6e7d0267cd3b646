package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A manual task held by the user: the process, the node and the open task instance on it.
 */
public class UserTask implements IsSerializable {

	private String name;
	private long nodeId;
	private String templateName;
	private long templateId;
	private String resourceGroupName;
	private long processId;
	/** Null while no unfinished task instance is known on the node. */
	private Long taskInstanceId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}

	public String getResourceGroupName() {
		return resourceGroupName;
	}

	public void setResourceGroupName(String resourceGroupName) {
		this.resourceGroupName = resourceGroupName;
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public Long getTaskInstanceId() {
		return taskInstanceId;
	}

	public void setTaskInstanceId(long taskInstanceId) {
		this.taskInstanceId = taskInstanceId;
	}

	/**
	 * The task has ended when its node holds no unfinished task instance any more.
	 */
	public boolean hasEnded() {
		return taskInstanceId == null;
	}
}
