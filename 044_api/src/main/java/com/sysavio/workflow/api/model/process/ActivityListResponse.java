/*
 * Holds a list of activities with the reported total. The constructor always sets count to 10,
 * whatever the list size.
 */
package com.sysavio.workflow.api.model.process;

import java.util.List;

/**
 * 
 * List of user activity data
 */
public class ActivityListResponse {

	private List<Activity> items;
	private int total;
	private int count;

	public ActivityListResponse(List<Activity> items, int total) {
		this.count = 10;
		this.items = items;
		this.total = total;
	}

	public List<Activity> getItems() {
		return items;
	}

	public int getTotal() {
		return total;
	}

	public int getCount() {
		return count;
	}	
	
}
