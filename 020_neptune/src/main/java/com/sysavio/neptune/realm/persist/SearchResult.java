/*
 * One page of results together with the total number of matches, which may be larger than the
 * page.
 */
package com.sysavio.neptune.realm.persist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of search results and the total count of matches.
 */
public class SearchResult<T> implements Serializable {
    private static final long serialVersionUID = -3425105212983473066L;

    private List<T> results;
    private long totalCount;

    public SearchResult(List<T> results, long totalCount) {
        // Null results become an empty list, so getResults never returns null.
        this.results = (results == null) ? new ArrayList<T>() : results;
        this.totalCount = totalCount;
    }

    public List<T> getResults() {
        return results;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
