package com.sysavio.neptune.realm.persist;

import java.io.Serializable;

/**
 * Paging and sorting of a search: the first result, the page size, the property sorted by and the
 * direction.
 */
public class SearchMetadata implements Serializable {
    private static final long serialVersionUID = 1986021460811224765L;

    private int startIndex;
    private int pageSize;
    private String sortBy;
    private boolean ascending = true;

    public SearchMetadata() {
    }

    public SearchMetadata(int startIndex, int pageSize, String sortBy, boolean ascending) {
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.sortBy = sortBy;
        this.ascending = ascending;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * @return The page size; 0 or less means all results.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
