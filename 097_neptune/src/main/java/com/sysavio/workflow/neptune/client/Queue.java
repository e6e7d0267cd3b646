package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A resource group queue as the queue portlet shows it: the group and the number of items queued.
 */
public class Queue implements IsSerializable {

	private long id;
	private String name;
	private int numItemsInQueue;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNumItemsInQueue() {
		return numItemsInQueue;
	}

	public void setNumItemsInQueue(int numItemsInQueue) {
		this.numItemsInQueue = numItemsInQueue;
	}
}
