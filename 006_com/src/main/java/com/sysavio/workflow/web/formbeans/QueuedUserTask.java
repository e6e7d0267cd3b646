/*
 * Wraps a resource-group queue item and its workflow token so a view can read queued-task details;
 * every getter delegates to one of the two, turning null names, priority or date into empty
 * strings. Selection and queue position are view state set by the caller.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.web.util.CommonUtils;

import java.util.Date;

/**
 * <p>Simple place-holder object to describe a User Task that is queued for one or more resources.
 * The Task is uniquely identified by the token ID associated with it.</p>
 */
public class QueuedUserTask {
	/**
	 * Both references are fixed at construction and never checked for null, so a null queue item
	 * or token fails only when a getter reaches it.
	 */
	private final ResourceGroupQueueItem queueItem;
	private final CustomToken token;
	private boolean selected;
	private int queueIndex;
	
	public QueuedUserTask(ResourceGroupQueueItem queueItem, CustomToken token) {
		this.queueItem=queueItem;
		this.token=token;
	}
	
	public ResourceConsumerKey getKey() {
		return this.queueItem.getResourceConsumerKey();
	}
	
	public long getTokenId() {
		return this.token.getId();
	}
	
	public long getNodeId() {
		return this.token.getNode().getId();
	}
	
	public long getProcessId() {
		return this.token.getProcessInstance().getId();
	}

	/**
	 * Looks the named variable up in the token's process instance context; a missing or null value
	 * yields an empty string, otherwise its toString.
	 */
	public String getParamValue(String paramValue) {
		Object value = this.token.getProcessInstance().getContextInstance().getVariable(paramValue);
		if (value == null) {
			return "";
		}
		return value.toString();
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected=selected;
	}
	
	/**
	 * Decimal text of the token id, e.g. token id 42 gives "42".
	 */
	public String getTaskId() {
		return Long.toString(this.getTokenId());
	}

	public int getQueueIndex() {
		return this.queueIndex;
	}
	
	public void setQueueIndex(int queueIndex) {
		this.queueIndex = queueIndex;
	}
	
	public String getTaskName() {
		String name=this.token.getNode().getName();
		return name != null ? name : "";
	}

	/**
	 * Same value as getProcessId, boxed as a Long.
	 */
	public Long getWorkOrderID(){ 
	   	return this.token.getProcessInstance().getId();
	}

	public String getWorkOrderTemplate() {
	  	String name=this.token.getProcessInstance().getProcessDefinition().getFullName();
	  	return name != null ? name : "";
	}

	public String getResourceGroup() {
		String name=this.queueItem.getResourceGroup().getName();
		return name != null ? name : "";
	}
	
	public String getPriority() {
		ProcessPriority priority=this.queueItem.getPriority();
		return priority != null ? priority.toString() : "";
	}

	/**
	 * Formats through CommonUtils.formatTime; a missing queued date gives an empty string.
	 */
	public String getQueuedDate() {
		String dateValue = "";
		Date date = this.queueItem.getQueuedDate();
    	if (date != null) {
    		dateValue = CommonUtils.formatTime(date);
    	}
    	return dateValue;
	}
	
	public ResourceGroupQueueItem getQueueItem() {
		return this.queueItem;
	}
	
	public CustomToken getToken() {
		return this.token;
	}
}
