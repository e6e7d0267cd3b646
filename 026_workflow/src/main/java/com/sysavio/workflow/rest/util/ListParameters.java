/*
 * Holds the paging and detail settings for a list request and cuts one page out of a full list.
 * The first constructor clamps the requested count to at most 10 with FULL detail and at most 1000
 * otherwise. The other two take a PagingInfo as given, without clamping, and only the third sets
 * the filtered flag, which otherwise stays false.
 */
package com.sysavio.workflow.rest.util;

import java.util.Collections;
import java.util.List;

public class ListParameters {
    
    private PagingInfo pagingInfo;
    private RepresentationDetail detail;
    private boolean isFilteredList;
    
    public ListParameters(final int start, final int count, final RepresentationDetail detail) {
        this.detail = detail;    
        this.pagingInfo = new PagingInfo(start, getCountParameter(detail, count));
    }
    
    public ListParameters(final PagingInfo pagingInfo, final RepresentationDetail detail) {
        this.pagingInfo = pagingInfo;
        this.detail = detail;
    }
    
    public ListParameters(final PagingInfo pagingInfo, final RepresentationDetail detail, final boolean isFiltered) {
        this.pagingInfo = pagingInfo;
        this.detail = detail;
        isFilteredList = isFiltered;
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
    
    /**
     * Returns a subList view backed by the given list, so changes to one show in the other.
     * Example: start 20, count 10 and size 25 give items 20 to 24, while start 30 gives the
     * immutable empty list.
     */
    public List<?> getCurrentPage(List<?> list) {
        int start = getStartIndex();
        int count = getCount();
        int endIndex = Math.min(list.size(), (start + count));
        
        if(start < endIndex) {
            return list.subList(start, endIndex);
        } else {
            return Collections.EMPTY_LIST;
        }
    }
    
    public int getStartIndex() {
        return this.pagingInfo.getStartIndex();
    }
    
    public int getCount() {
        return this.pagingInfo.getMaxRecordCount();
    }
    
    /**
     * Example: FULL with 50 gives 10, any other detail with 5000 gives 1000, and values under the
     * caps pass through unchanged.
     */
    private int getCountParameter(final RepresentationDetail detail, int count) {
        if(detail == RepresentationDetail.FULL && count > 10) {
            count = 10;
        } else if (count > 1000) {
            count = 1000;
        }
        
        return count;
    }
    
    

}
