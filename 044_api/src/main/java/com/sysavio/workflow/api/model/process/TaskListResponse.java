/*
 * Holds a list of tasks with their total. count is always 10, because the constructor sets that
 * constant.
 */
package com.sysavio.workflow.api.model.process;

import java.util.List;

/**
 * 
 * List of user tasks
 */
public class TaskListResponse {

	private List<Task> items;
	private int total;
	private int count;

	public TaskListResponse(List<Task> items, int total) {
		this.count = 10;
		this.items = items;
		this.total = total;
	}

	public List<Task> getItems() {
		return items;
	}

	public int getTotal() {
		return total;
	}

	public int getCount() {
		return count;
	}	
	
}
