package com.sysavio.workflow.rest.util;

/**
 * Helper class which holds information about pagination.
 * <p>
 * Encapsulates and provides access to parameters which are used to define an
 * interval of resources to return to the client.
 * </p>
 *
 */
public class PagingInfo {
	
	private int startIndex;
	
	private int maxRecordCount;
	
	/**
	 * Set only by the three-argument constructor and otherwise 0. ListTransformer reports it as
	 * the total for filtered lists.
	 */
	private long totalRecords;
	
	/**
	 * Carries no total, which suits lists whose size is known from the list itself.
	 */
	public PagingInfo(int startIndex, int maxRecordCount) {
		this.startIndex = startIndex;
		this.maxRecordCount = maxRecordCount;
	}
	
	public PagingInfo(int startIndex, int maxRecordCount, long totalRecords) {
		this.startIndex = startIndex;
		this.maxRecordCount = maxRecordCount;
		this.totalRecords = totalRecords;
	}
	
	public int getStartIndex() {
		return startIndex;
	}
	
	public int getMaxRecordCount() {
		return maxRecordCount;
	}
	
	public long getTotalRecords() {
		return totalRecords;
	}
}
