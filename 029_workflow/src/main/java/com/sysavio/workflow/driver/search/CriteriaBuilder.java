/*
 * Turns a SearchCriteria into restrictions and orderings on a Hibernate Criteria. A positive
 * record count becomes the result limit. Each search parameter is then dispatched by its class to
 * a handler that adds an ordering, inclusive range bounds, an equality or like test, or an in-list
 * test. The class checks are separate ifs, not else-ifs, so a parameter matching no handler adds
 * nothing, and one matching several would be applied by each.
 */
package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class CriteriaBuilder {

    public static void build(Criteria criteria, SearchCriteria searchCriteria) {
        // Zero or a negative count leaves the number of results unlimited.
        if (searchCriteria.getRecordsCount() > 0)
            criteria.setMaxResults(searchCriteria.getRecordsCount());
        for (SearchParameterBase parameter : searchCriteria.getSearchList()) {
            if (parameter instanceof SortParameter)
                handleSortType(criteria, parameter);
            if (parameter instanceof RangeParameter)
                handleRangeType(criteria, parameter);
            if (parameter instanceof ValueParameter)
                handleValueType(criteria, parameter);
            if (parameter instanceof ListParameter)
                handleListType(criteria, parameter);
        }
    }

    private static void handleListType(Criteria criteria, SearchParameterBase parameter) {
        ListParameter valueParameter = (ListParameter) parameter;

        // Restrictions.in gives an SQL in-list over the parameter's values for its field.
        criteria.add(Restrictions.in(valueParameter.fieldName, valueParameter.getValues()));

    }

    private static void handleValueType(final Criteria criteria, final SearchParameterBase parameter) {
        ValueParameter valueParameter = (ValueParameter) parameter;
        // Operators other than EQUAL and LIKE add no restriction, so such a parameter is silently
        // ignored.
        if (valueParameter.getOperator() == SearchOperator.EQUAL)
            criteria.add(Restrictions.eq(valueParameter.fieldName, valueParameter.getValue()));
        else if (valueParameter.getOperator() == SearchOperator.LIKE)
            criteria.add(Restrictions.like(valueParameter.fieldName, valueParameter.getValue()));
    }

    private static void handleSortType(final Criteria criteria, final SearchParameterBase parameter) {
        SortParameter sortParameter = (SortParameter) parameter;
        // Any order other than DESCENDING, null included, sorts ascending.
        if (SortingOrder.DESCENDING == sortParameter.getSortingOrder())
            criteria.addOrder(Order.desc(sortParameter.fieldName));
        else
            criteria.addOrder(Order.asc(sortParameter.fieldName));
    }

    private static void handleRangeType(final Criteria criteria, final SearchParameterBase parameter) {
        RangeParameter range = (RangeParameter) parameter;
        // Each bound is optional and inclusive: only a from value gives a single ge restriction,
        // and both give ge plus le.
        if (range.getFrom() != null) {
            Object value = range.getFrom();
            if (SearchType.DATE == range.getFieldType()) {
                value = toDate(value);
            }
            criteria.add(Restrictions.ge(range.getFieldName(), value));
        }
        if (range.getTo() != null) {
            Object value = range.getTo();
            if (SearchType.DATE == range.getFieldType()) {
                value = toDate(value);
            }
            criteria.add(Restrictions.le(range.getFieldName(), value));
        }
    }

    /**
     * Parses the value's string form with the yyyy-MM-dd pattern; callers only pass non-null
     * values, so the concatenation never sees null.
     */
    private static Object toDate(final Object value) {
        return DateFormatter.toDate("" + value, "yyyy-MM-dd");
    }
}
