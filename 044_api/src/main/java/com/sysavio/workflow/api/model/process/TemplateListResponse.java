/*
 * Holds one page of templates with total, count and page tokens. All of these are boxed or
 * reference types, so any may be null. The no-argument constructor leaves every field null, and
 * the three-argument one leaves both tokens null. Templates uses the three-argument form with
 * total and count set to 1 for a single template.
 */
package com.sysavio.workflow.api.model.process;

import java.util.List;

public class TemplateListResponse {

	private Integer total;
	private Integer count;
	private List<Template> items;
	
	private String prevPageToken;
	private String nextPageToken;
	
	public TemplateListResponse() {
	}
	
	public TemplateListResponse(List<Template> items, Integer total, Integer count) {
		this.total = total;
		this.count = count;
		this.items = items;
	}
	
	public TemplateListResponse(List<Template> items, Integer total, Integer count, String prevPageToken, String nextPageToken) {
		this.total = total;
		this.count = count;
		this.items = items;		
		this.prevPageToken = prevPageToken;
		this.nextPageToken = nextPageToken;
	}

	public Integer getTotal() {
		return total;
	}

	public Integer getCount() {
		return count;
	}
	
	public List<Template> getItems() {
		return items;
	}

	public String getPrevPageToken() {
		return prevPageToken;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}	
	
}
