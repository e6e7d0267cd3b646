package com.sysavio.workflow.message;

import java.io.Serializable;
import java.util.List;

/**
 * A change of the state of a resource, published to the resource status
 * exchange: the resource id and name, its new status, the groups it belongs
 * to, a message and the time of the change.
 * 
 */
public class ResourceStateMessage implements Serializable {

	private static final long serialVersionUID = 1482094271180373920L;

	private Long id;

	private String name;

	private ResourceStatusEnum status;

	private List<String> groupNames;

	private String message;

	private long timestamp;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ResourceStatusEnum getStatus() {
		return status;
	}

	public void setStatus(ResourceStatusEnum status) {
		this.status = status;
	}

	public List<String> getGroupNames() {
		return groupNames;
	}

	public void setGroupNames(List<String> groupNames) {
		this.groupNames = groupNames;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Stamps the message with the current time, which orders it against other
	 * messages for the same resource.
	 */
	public void setCurrentTimestamp() {
		this.timestamp = System.currentTimeMillis();
	}

	public String toString() {
		return "Resource " + id + " (" + name + ") " + status + " at " + timestamp;
	}
}
