/*
 * Turns one search parameter into an Elasticsearch query. getFilterBuilder picks a list, range or
 * value handler by the parameter's runtime type. Each handler maps the UI field name to an index
 * property through WfsEsParameters, then builds a terms, exists, range, term or wildcard query. In
 * list and value filters the ACTIVE status is widened to CREATED, BUSY and RUNNING, and range
 * bounds are rewritten as full timestamps. Any unhandled type or operator gives null.
 */
package com.sysavio.workflow.driver.search.elasticsearch;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchOperator;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.message.util.ClassUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

public class WFSElasticSearchFilterBuilder {


	/**
	 * Callers must handle a null result, which comes back for any parameter that is not a
	 * ListParameter, RangeParameter or ValueParameter.
	 */
	public static QueryBuilder getFilterBuilder(SearchParameterBase searchParameter) {

		if (searchParameter instanceof ListParameter)
			return getListParameterFilter(searchParameter);
		else if (searchParameter instanceof RangeParameter)
			return getRangeParameterFilter(searchParameter);
		else if (searchParameter instanceof ValueParameter)
			return getValueParameterFilter(searchParameter);

		return null;
	}

	/**
	 * Returns null for blank input and also when parsing fails, because the parse exception is
	 * discarded.
	 */
	private static Date getDateFormat(String inputDate) {

		if (StringUtils.isBlank(inputDate)) {
			return null;
		}

		Date outputDate = null;

		try {
			outputDate = new SimpleDateFormat("yyyy-MM-dd").parse(inputDate);
		} catch (Exception dateException) {
		}

		return outputDate;
	}

	/**
	 * Same contract as getDateFormat, but it expects a date with a time of day to the second.
	 */
	private static Date getDateTimeFormat(String inputDate) {

		if (StringUtils.isBlank(inputDate)) {
			return null;
		}

		Date outputDate = null;
		try {
			outputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(inputDate);
		} catch (Exception dateException) {
		}

		return outputDate;

	}

	private static QueryBuilder getListParameterFilter(SearchParameterBase searchParameter) {

		String esPropertyName = WfsEsParameters.mapUIColumnToESProperty(searchParameter.getFieldName());
		ListParameter listParameter = ListParameter.class.cast(searchParameter);
		List<Object> values = extractListValues(listParameter);

		// EQUAL matches any of the values as exact terms, and ACTIVE is not expanded on this path.
		if (((ListParameter) searchParameter).getOperator() == SearchOperator.EQUAL) {

			return QueryBuilders.termsQuery(esPropertyName, values);
		}

		else if (((ListParameter) searchParameter).getOperator() == SearchOperator.IN) {

			// Under IN, an empty or absent list matches every document that has the field at all.
			if (values == null || values.size() == 0) {
				return QueryBuilders.existsQuery(esPropertyName);
			}

			// For example, [ACTIVE, ERROR] becomes [ACTIVE, ERROR, CREATED, BUSY, RUNNING],
			// appended to the list returned by extractListValues.
			if (values.contains(ProcessStatus.ACTIVE.toString())) {
				values.add(ProcessStatus.CREATED.toString());
				values.add(ProcessStatus.BUSY.toString());
				values.add(ProcessStatus.RUNNING.toString());
			}

			// A bool query whose only clause is a should clause, so a document must match the
			// terms query.
			return new BoolQueryBuilder().should(QueryBuilders.termsQuery(esPropertyName, values));
		}
		return null;
	}

	/**
	 * Only the first element decides the conversion. If it is non-null, non-empty and not
	 * primitive per ClassUtils, nulls are dropped and every other value is stringified; otherwise
	 * the list is returned as is.
	 */
	static List<Object> extractListValues(ListParameter listParameter) {
		// Non-primitive values are matched by their string form
		List<Object> values = listParameter.getValues();

		// A null or empty list yields "", which skips the conversion below.
		Object firstObject = values == null || values.isEmpty() ? "" : listParameter.getValues().get(0);

		if (firstObject != null && !"".equals(firstObject) && !ClassUtils.isPrimitiveType(firstObject)) {
			values = values.stream().filter(o -> o != null).map(Object::toString).collect(Collectors.toList());
		}
		return values;
	}

	private static QueryBuilder getRangeParameterFilter(SearchParameterBase searchParameter) {

		String esPropertyName = WfsEsParameters.mapUIColumnToESProperty(searchParameter.getFieldName());

		// Both bounds are inclusive, and a blank bound leaves that side open.
		RangeQueryBuilder rangeFilterBuilder = QueryBuilders.rangeQuery(esPropertyName).includeLower(true)
				.includeUpper(true);

		String from = RangeParameter.class.cast(searchParameter).getFrom();
		if (StringUtils.isNotBlank(from)) {
			// The lower bound is never shifted, so a date-only value starts at midnight of that
			// day.
			String fromDate = getFullLongFormatedDate(from, false);
			rangeFilterBuilder.from(fromDate);
		}

		String to = RangeParameter.class.cast(searchParameter).getTo();
		if (StringUtils.isNotBlank(to)) {
			// A date-only upper bound D becomes midnight of D plus one day, so the inclusive range
			// covers all of day D.
			String toDate = getFullLongFormatedDate(to, true);
			rangeFilterBuilder.to(toDate);
		}
		return rangeFilterBuilder;

	}

	private static String getFullLongFormatedDate(String dateString, boolean plusOneDayRequired) {

		if (StringUtils.isBlank(dateString))
			return null;

		// Any input longer than ten characters is parsed as a date-time and is not shifted, even
		// when it is the upper bound.
		if (dateString.length() > "yyyy-MM-dd".length()) {
			Date date = getDateTimeFormat(dateString);
			return getFullLongFormatedDate(date);
		}

		Date date = getDateFormat(dateString);
		// The date is null when parsing failed, and then a null bound string is returned.
		if (plusOneDayRequired && date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(Calendar.DATE, 1);
			date = calendar.getTime();
		}

		return getFullLongFormatedDate(date);

	}

	private static String getFullLongFormatedDate(Date date) {
		// The pattern adds milliseconds and the numeric offset of the JVM default time zone, such
		// as +0000.
		return date == null ? null
				: new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
	}

	private static QueryBuilder getValueParameterFilter(SearchParameterBase searchParameter) {

		String esPropertyName = WfsEsParameters.mapUIColumnToESProperty(searchParameter.getFieldName());
		Object value = ((ValueParameter) searchParameter).getValue();

		// Status names are matched case-insensitively and upper-cased to the enum name, so "error"
		// becomes "ERROR".
		if (value != null && isProcessStatus(value.toString())) {
			value = value.toString().toUpperCase();
		}

		if (((ValueParameter) searchParameter).getOperator() == SearchOperator.EQUAL) {

			// EQUAL with a null value matches documents that lack the field.
			if (value == null) {
				return new BoolQueryBuilder().mustNot(QueryBuilders.existsQuery(esPropertyName));
			} else {
				// ACTIVE is matched as any of CREATED, RUNNING or BUSY, and a document stored as
				// ACTIVE is not matched.
				if (ProcessStatus.ACTIVE.toString().equals(value))
					return new BoolQueryBuilder().should(QueryBuilders.termsQuery(esPropertyName,
							ProcessStatus.CREATED.toString(), ProcessStatus.RUNNING.toString(), ProcessStatus.BUSY.toString()));
				else {
					return QueryBuilders.termQuery(esPropertyName, value);
				}
			}

		} else if (((ValueParameter) searchParameter).getOperator() == SearchOperator.IN) {
			return new BoolQueryBuilder().should(QueryBuilders.termsQuery(esPropertyName, value));

		} else if (((ValueParameter) searchParameter).getOperator() == SearchOperator.LIKE) {
			// LIKE wraps the value in wildcards for a substring match, so "abc" becomes "*abc*".
			return QueryBuilders.wildcardQuery(esPropertyName, "*" + value + "*");
		}
		return null;
	}

	/**
	 * Check if the string matches the {@link ProcessStatus} name
	 * 
	 * @param value
	 *            The string to check
	 * @return true if given string matches with {@link ProcessStatus} name.<br>
	 *         false if given string doesn't match with {@link ProcessStatus}
	 *         name.
	 */
	private static boolean isProcessStatus(String value) {
		for (ProcessStatus status : ProcessStatus.values()) {
			if (status.name().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}
}
