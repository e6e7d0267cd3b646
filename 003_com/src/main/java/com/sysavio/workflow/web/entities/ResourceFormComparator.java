/*
 * Orders ResourceForm beans by one field chosen through the sort key: name, connection string,
 * operational status or admin status, each compared as text. Null forms and null field values sort
 * after non-null ones, and a descending sort type negates every result, which also moves those
 * nulls to the front.
 */
package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.formbeans.ResourceForm;

import java.util.Comparator;

public class ResourceFormComparator implements Comparator<ResourceForm> {

    private SortingOrder sortType = SortingOrder.ASCENDING;
    /**
     * While this is null, or set to anything other than the four key constants, every pair of
     * non-null forms compares as 0.
     */
    private String sortKey = null;

    public static final String RESOURCE_NAME_SORT_KEY = "name";
    public static final String CONNECTION_STRING_SORT_KEY = "connectionString";
    public static final String OPERATIONAL_STATUS_SORT_KEY = "operationalStatus";
    public static final String ADMIN_STATUS_SORT_KEY = "adminStatus";

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public SortingOrder getSortType() {
        // A null order passed to setSortType is turned back into ascending and stored here, so
        // compare never sees null.
        if (sortType == null) {
            sortType = SortingOrder.ASCENDING;
        }
        return sortType;
    }

    public void setSortType(SortingOrder sortType) {
        this.sortType = sortType;
    }

    @Override
    public int compare(ResourceForm o1, ResourceForm o2) {
        int result = 0;

        if (o1 == o2) { // Handle null objects
            result = 0;
        } else if (o1 == null) {
            // A lone null form ranks last: compare(null, f) gives 1 and compare(f, null) gives -1.
            result = 1;
        } else if (o2 == null) {
            result = -1;
        } else if (sortKey == null) {
            result = 0;
        } else if (sortKey.equals(RESOURCE_NAME_SORT_KEY)) {
            result = compareStringValues(o1.getName(), o2.getName());
        } else if (sortKey.equals(CONNECTION_STRING_SORT_KEY)) {
            result = compareStringValues(o1.getConnectionString(), o2.getConnectionString());
        } else if (sortKey.equals(OPERATIONAL_STATUS_SORT_KEY)) {
            result = compareStringValues(o1.getOperationalStatus(), o2.getOperationalStatus());
        } else if (sortKey.equals(ADMIN_STATUS_SORT_KEY)) {
            result = compareStringValues(o1.getAdminStatus(), o2.getAdminStatus());
        }

        // Handle descending sorting by flipping the resulting value.
        if (getSortType() == SortingOrder.DESCENDING) {
            // The negation runs after the null checks, so in descending order null forms and
            // values come first.
            result = result * -1;
        }

        return result;
    }

    private int compareStringValues(String o1, String o2) {
        int result = 0;

        if (o1 == o2) { // Handle null objects
            result = 0;
        } else if (o1 == null) {
            result = 1;
        } else if (o2 == null) {
            result = -1;
        } else {
            // Case-sensitive natural order, so "Zeta" sorts before "alpha" because upper-case
            // letters have lower char values.
            result = o1.compareTo(o2);
        }

        return result;
    }
}
