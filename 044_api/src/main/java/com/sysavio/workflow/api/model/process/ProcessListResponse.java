/*
 * Carries one page of processes: the items, the total, a count, and previous and next page tokens.
 * The three-argument constructor leaves both tokens null. Unlike the other list responses here,
 * the tokens can also be replaced after construction through setters.
 */
package com.sysavio.workflow.api.model.process;

import java.util.List;

/**
 * 
 * List of user processes
 */
public class ProcessListResponse {

	private List<Process> items;
	private int total;
	private int count;

	private String prevPageToken;
	private String nextPageToken;	
	
	public ProcessListResponse(List<Process> items, int total, int count) {
		this.count = count;
		this.items = items;
		this.total = total;
	}

	public ProcessListResponse(List<Process> items, int total, int count, String prevPageToken, String nextPageToken) {
		this.count = count;
		this.items = items;
		this.total = total;
		this.prevPageToken = prevPageToken;
		this.nextPageToken = nextPageToken;		
	}
	
	public List<Process> getItems() {
		return items;
	}

	public int getTotal() {
		return total;
	}

	public int getCount() {
		return count;
	}
	
    public String getPrevPageToken() {
		return prevPageToken;
	}

	public void setPrevPageToken(String prevPageToken) {
		this.prevPageToken = prevPageToken;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}

	public void setNextPageToken(String nextPageToken) {
		this.nextPageToken = nextPageToken;
	}	
	
}
