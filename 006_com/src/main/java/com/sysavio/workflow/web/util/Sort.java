package com.sysavio.workflow.web.util;

import java.io.Serializable;

/**
 * A sort request for a list pager: the column (bean property) to order by and its direction.
 */
public class Sort implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String column;
    private final boolean ascending;

    public Sort(String column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public String getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public String toString() {
        return column + (ascending ? " ascending" : " descending");
    }
}
