/*
 * Bundles the paging bounds, the representation detail and a flag saying whether the total count
 * comes from the paging info. It also cuts the current page out of a full list.
 */
package com.sysavio.workflow.rest.util;

import java.util.Collections;
import java.util.List;

public class ListParameters {
	
	private PagingInfo pagingInfo;
	
	private RepresentationDetail detail;
	
	private boolean isFilteredList;
	
	public ListParameters(int start, int count,	RepresentationDetail detail) {
		this.detail = detail;
		// The count is capped before it is stored; start is not checked here.
		pagingInfo = new PagingInfo(start, getCountParameter(detail, count));
	}
	
	public ListParameters(PagingInfo pagingInfo, RepresentationDetail detail) {
		this.pagingInfo = pagingInfo;
		this.detail = detail;
	}
	
	public ListParameters(PagingInfo pagingInfo, RepresentationDetail detail, boolean isFiltered) {
		this.pagingInfo = pagingInfo;
		this.detail = detail;
		this.isFilteredList = isFiltered;
	}
	
	public PagingInfo getPagingInfo() {
		return pagingInfo;
	}
	
	public RepresentationDetail getRepresentationDetail() {
		return detail;
	}
	
	public boolean isFiltered() {
		return isFilteredList;
	}
	
	public List<?> getCurrentPage(List<?> list) {
		int start = getStartIndex();
		int count = getCount();
		
		// For example, size 25 with start 20 and count 10 gives items 20 to 24. Start 30 gives an
		// empty list, since 30 is not below 25.
		int endIndex = Math.min(list.size(), start + count); 
		if (start < endIndex) {
			return list.subList(start, endIndex);
		} else 
			return Collections.EMPTY_LIST;
	}
	
	public int getStartIndex() {
		return pagingInfo.getStartIndex();
	}
	
	public int getCount() {
		return pagingInfo.getMaxRecordCount();
	}
	
	/**
	 * FULL detail caps the count at 10 and any other detail at 100. For example, FULL with 50
	 * gives 10 and LIST with 500 gives 100; smaller counts pass through unchanged.
	 */
	private int getCountParameter(RepresentationDetail detail, int count) {
				
		if (detail == RepresentationDetail.FULL && count > 10) {
			count = 10;
		} else if (count > 100) {
			count = 100;
		} 	
	
		return count;
	}
}
