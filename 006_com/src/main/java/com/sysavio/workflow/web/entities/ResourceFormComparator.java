package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.formbeans.ResourceForm;

import java.util.Comparator;

/**
 * A comparator used by the UI forms to compare two Resource forms
 *
 */
public class ResourceFormComparator implements Comparator<ResourceForm> {

    /**
     * Defaults to ascending; a null set through setSortType is also treated as ascending.
     */
    private SortingOrder sortType = SortingOrder.ASCENDING;
    /**
     * With no sort key, all non-null forms compare equal, so a stable sort keeps their input
     * order.
     */
    private String sortKey = null;
    public static final String RESOURCE_NAME_SORT_KEY = "name";
    public static final String CONNECTION_STRING_SORT_KEY = "connectionString";
    public static final String OPERATIONAL_STATUS_SORT_KEY = "operationalStatus";
    public static final String ADMIN_STATUS_SORT_KEY = "adminStatus";

    /**
     * Gets The property by which the Resources will be compared
     *
     * @return the sort key
     */
    public String getSortKey() {
        return sortKey;
    }

    /**
     * Sets The property by which the Resources will be compared
     *
     * @param sortKey the new sort key
     */
    public void setSortKey( String sortKey ) {
        this.sortKey = sortKey;
    }

    /**
     * Get the sorting type
     *
     * @return the sort type
     */
    public SortingOrder getSortType() {

        if (sortType == null) {
            sortType = SortingOrder.ASCENDING;
        }

        return sortType;
    }

    /**
     * Set the sorting type
     *
     * @param sortType the new sort type
     */
    public void setSortType( SortingOrder sortType ) {
        this.sortType = sortType;
    }

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare( ResourceForm o1, ResourceForm o2 ) {
        // Starts at 0, so an unrecognized sort key also treats all non-null forms as equal.
        int result = 0;

        // Null forms sort last in ascending order; the sign flip below puts them first when
        // descending.
        if (o1 == o2) {
            result = 0;
        } else if (o1 == null) {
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

        // reverse the outcome (invert the sign) if sorting is in a descending manner
        if (this.getSortType() == SortingOrder.DESCENDING) {
            // Negation covers the null checks too, so descending order puts null forms and null
            // properties first.
            result *= -1;
        }

        return result;
    }

    /**
     * Compare the string values of two properties; <code>null</code> values sort last.
     *
     * @param o1 String property of an Object
     * @param o2 String property of another Object
     * @return <code>0</code> if the values are equal, a positive value if the first
     * value sorts after the second one or a negative value if it sorts before it
     */
    private int compareStringValues( String o1, String o2 ) {
        int result = 0;

        // Also covers two nulls, which compare equal.
        if (o1 == o2) {
            result = 0;
        } else if (o1 == null) {
            result = 1;
        } else if (o2 == null) {
            result = -1;
        } else {
            // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
            result = o1.compareTo(o2);
        }

        return result;
    }
}
