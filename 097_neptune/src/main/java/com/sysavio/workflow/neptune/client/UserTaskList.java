/*
 * Serializable RPC payload holding the returned user tasks plus a separately set overall total, so
 * a client can show how many of all tasks were sent.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class UserTaskList implements IsSerializable {

	private List<UserTask> userTasks = new ArrayList<UserTask>();
	/**
	 * Set independently of the list, whereas getNumUserTasks counts only the entries actually
	 * held.
	 */
	private int totalNumUserTasks;
	
	/**
	 * Returns the internal list itself, so sorting it reorders this object's contents.
	 */
	public List<UserTask> getUserTasks() {
		return userTasks;
	}
	
	public void addUserTask(UserTask userTask) {
		userTasks.add(userTask);
	}
	
	public int getNumUserTasks() {
		return userTasks.size();
	}
	
	public int getTotalNumUserTasks() {
		return totalNumUserTasks;
	}
	
	public void setTotalNumUserTasks(int totalNumUserTasks) {
		this.totalNumUserTasks = totalNumUserTasks;
	}
	
}
