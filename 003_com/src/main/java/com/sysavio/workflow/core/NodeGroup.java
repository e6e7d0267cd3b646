/*
 * Super-state that groups nodes and carries the same duration, task-duration and resource-group
 * settings as task nodes. enter stamps the token's super-state entry time and runs execute. leave
 * fires the superstate-leave event and logs the time since that stamp as one NodeLog. first and
 * last return the two ends of the contained node list.
 */
package com.sysavio.workflow.core;

import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.jpdl.xml.JpdlXmlReader;

public class NodeGroup extends SuperState implements DurationAware, ResourceGroupAware {

	private static final long serialVersionUID = 1214915925481664560L;
	/**
	 * Starts as null until set. The setter stores -1 for null, and the getter reports both null
	 * and -1 as null, since calling equals on the constant tolerates a null field.
	 */
	private Long resourceGroupID;
	private String duration;
	private String taskDuration;

	private static final Long DEFAULT_RESOURCE_GROUP_ID = -1L;

	private static final Logger logger = Logger.getLogger(NodeGroup.class);

	@Override
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	@Override
	public Long getResourceGroupID() {
		if (DEFAULT_RESOURCE_GROUP_ID.equals(resourceGroupID)) {
			return null;
		} else {
			return resourceGroupID;
		}
	}

	@Override
	public void setResourceGroupID(Long resourceGroupId) {
		this.resourceGroupID = (resourceGroupId == null) ? DEFAULT_RESOURCE_GROUP_ID : resourceGroupId;
	}

	@Override
	public String getTaskDuration() {
		return taskDuration;
	}

	@Override
	public void setTaskDuration(String taskDuration) {
		this.taskDuration = taskDuration;
	}

	@Override
	public void read(Element element, JpdlXmlReader jpdlReader) {
		action = jpdlReader.readSingleAction(element);
		setDuration(element.attributeValue("duration"));
		setTaskDuration(element.attributeValue("taskDuration"));
		super.read(element, jpdlReader);
	}

	@Override
	public void enter(ExecutionContext context) {
		logger.info(context.getToken() + " (" + name + ")");
		fireEvent("superstate-enter", context);
		CustomToken token = (CustomToken) context.getToken();
		token.setSuperStateEnter(new Date());
		execute(context);
	}

	@Override
	public void leave(ExecutionContext context) {
		logger.info(context.getToken() + " (" + name + ")");
		fireEvent("superstate-leave", context);
		CustomToken token = (CustomToken) context.getToken();
		// If no entry time was recorded, no log is written.
		if (token.getSuperStateEnter() != null) {
			token.addLog(new NodeLog(this, token.getSuperStateEnter(), new Date()));
		}
	}

	public Node first() {
		return (Node) this.nodes.get(0);
	}

	public Node last() {
		// Both first and last fail when the group has no nodes.
		return (Node) this.nodes.get(this.nodes.size() - 1);
	}

}
