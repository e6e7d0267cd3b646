/*
 * Orders ResourceUsageDisplay rows by a sort key. The resource name and the two status strings
 * compare as text. The resource, work order and token ids and progress compare as numbers. Any
 * other non-null key is looked up in each row's work order parameters and compared by value. Every
 * helper puts nulls after non-null values, and a descending sort type negates the final result.
 */
package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.util.SortingOrder;

import java.util.Comparator;

public class ResourceUsageDisplayComparator implements Comparator<ResourceUsageDisplay> {

    private SortingOrder sortType = SortingOrder.ASCENDING;
    /**
     * While null, every pair of non-null rows compares as 0.
     */
    private String sortKey = null;

    public static final String RESOURCE_NAME_SORT_KEY = "resourceName";
    public static final String RESOURCE_ID_SORT_KEY = "resourceId";
    public static final String WORK_ORDER_ID_SORT_KEY = "workOrderId";
    public static final String TOKEN_ID_SORT_KEY = "tokenId";
    public static final String PROCESS_STATUS_SORT_KEY = "processStatus";
    public static final String PROCESS_ADMIN_STATUS_SORT_KEY = "processAdminStatus";
    public static final String PROGRESS_STATUS_SORT_KEY = "progressStatus";

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public SortingOrder getSortType() {
        if (sortType == null) {
            sortType = SortingOrder.ASCENDING;
        }
        return sortType;
    }

    public void setSortType(SortingOrder sortType) {
        this.sortType = sortType;
    }

    @Override
    public int compare(ResourceUsageDisplay o1, ResourceUsageDisplay o2) {
        int result = 0;

        if (o1 == o2) { // Handle null objects
            result = 0;
        } else if (o1 == null) {
            result = 1;
        } else if (o2 == null) {
            result = -1;
        } else if (sortKey == null) {
            result = 0;
        } else if (sortKey.equals(RESOURCE_NAME_SORT_KEY)) {
            result = compareStringValues(o1.getResourceName(), o2.getResourceName());
        } else if (sortKey.equals(RESOURCE_ID_SORT_KEY)) {
            // Ids are digit strings, so they are parsed back to numbers: "9" comes before "10",
            // where a text compare would put "10" first.
            result = compareStringNumericValues(o1.getResourceId(), o2.getResourceId());
        } else if (sortKey.equals(WORK_ORDER_ID_SORT_KEY)) {
            result = compareStringNumericValues(o1.getWorkOrderId(), o2.getWorkOrderId());
        } else if (sortKey.equals(TOKEN_ID_SORT_KEY)) {
            result = compareStringNumericValues(o1.getTokenId(), o2.getTokenId());
        } else if (sortKey.equals(PROCESS_STATUS_SORT_KEY)) {
            result = compareStringValues(o1.getProcessStatus(), o2.getProcessStatus());
        } else if (sortKey.equals(PROCESS_ADMIN_STATUS_SORT_KEY)) {
            result = compareStringValues(o1.getProcessAdminStatus(), o2.getProcessAdminStatus());
        } else if (sortKey.equals(PROGRESS_STATUS_SORT_KEY)) {
            // getProgressStatus returns "0" for an unset value, so rows without progress rank as
            // zero rather than after numbered rows.
            result = compareStringNumericValues(o1.getProgressStatus(), o2.getProgressStatus());
        } else { // Attempt to sort by work order parameter
            // A key that matches no constant is tried as a parameter name. A row lacking that
            // parameter gets null from the map and sorts after rows that have it.
            Object param1 = o1.getWorkOrderParameters().get(sortKey);
            Object param2 = o2.getWorkOrderParameters().get(sortKey);
            result = compareObjects(param1, param2);
        }

        // Handle descending sorting by flipping the resulting value.
        if (getSortType() == SortingOrder.DESCENDING) {
            // This is flipped after all null handling, so descending order puts null rows and
            // values first.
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
            result = o1.compareTo(o2);
        }

        return result;
    }

    private int compareStringNumericValues(String o1, String o2) {
        int result = 0;

        if (o1 == o2) {
            result = 0;
        } else if (o1 == null) {
            result = 1;
        } else if (o2 == null) {
            result = -1;
        } else {
            // Text that does not parse as a long, such as "abc" or "", becomes null and sorts
            // after every parsable number. Two unparsable strings compare as equal.
            Long v1 = null;
            Long v2 = null;
            try {
                // Trimming lets " 42 " parse as 42.
                v1 = new Long(o1.trim());
            } catch (NumberFormatException nfe) {
                v1 = null;
            }
            try {
                v2 = new Long(o2.trim());
            } catch (NumberFormatException nfe) {
                v2 = null;
            }
            result = compareLongValues(v1, v2);
        }

        return result;
    }

    private int compareLongValues(Long v1, Long v2) {
        int result = 0;

        // This reference check catches the both-null case. Two distinct Long objects with equal
        // values fall through to compareTo, which returns 0.
        if (v1 == v2) {
            result = 0;
        } else if (v1 == null) {
            result = 1;
        } else if (v2 == null) {
            result = -1;
        } else {
            result = v1.compareTo(v2);
        }

        return result;
    }

    private int compareObjects(Object o1, Object o2) {
        int result = 0;

        if (o1 == o2) {
            result = 0;
        } else if (o1 == null) {
            result = 1;
        } else if (o2 == null) {
            result = -1;
        } else if (o1 instanceof Comparable<?>) {
            // Only o1 is checked, so its own compareTo decides the order even when o2 is of
            // another type.
            @SuppressWarnings("unchecked")
            Comparable<Object> comparableObject = (Comparable<Object>) o1;
            try {
                // An Integer against a String throws here. The fallback then compares class names,
                // so "java.lang.Integer" sorts before "java.lang.String".
                result = comparableObject.compareTo(o2);
            } catch (ClassCastException e) {
                // Values of types that do not compare with each other are grouped by their type name.
                result = o1.getClass().getName().compareTo(o2.getClass().getName());
            }
        } else {
            // Values with no natural order are compared by their toString text.
            String s1 = o1.toString();
            String s2 = o2.toString();
            result = s1.compareTo(s2);
        }

        return result;
    }
}
