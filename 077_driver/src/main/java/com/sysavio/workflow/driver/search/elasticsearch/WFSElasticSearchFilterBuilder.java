/*
 * Translates a search parameter into an Elasticsearch query builder. getFilterBuilder dispatches
 * on the parameter's concrete class to the list, range or value builder. Each builder maps the UI
 * field name to an Elasticsearch property through WfsEsParameters and then picks a query shape
 * from the operator. The ACTIVE process status is widened to CREATED, RUNNING and BUSY, and range
 * bounds are reparsed from one date text format into another.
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
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

public class WFSElasticSearchFilterBuilder
{	
	public static QueryBuilder getFilterBuilder(SearchParameterBase searchParameter)
	{
		if (searchParameter instanceof ListParameter)
		{
			return getListParameterFilter(searchParameter);
		}
		else if (searchParameter instanceof RangeParameter)
		{
			return getRangeParameterFilter(searchParameter);
		}
		else if (searchParameter instanceof ValueParameter)
		{
			return getValueParameterFilter(searchParameter);
		}
		// Any other parameter type yields null, so callers must check the result.
		return null;
	}
	
	/**
	 * Parses text in the yyyy-MM-dd HH:mm:ss pattern and returns null for blank or unparseable
	 * input. A new SimpleDateFormat is made on each call because that class is not thread-safe.
	 */
	private static Date getDateFormat (String inputDate)
	{
		if (StringUtils.isBlank(inputDate))
		{
			return null;
		}
		
		Date outputDate = null;
		
		try 
		{
			outputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(inputDate);
		}
		catch (Exception e)
		{
			/* Not a parseable date; null is returned */
		}
		
		return outputDate;
	}
	
	private static QueryBuilder getListParameterFilter(SearchParameterBase searchParameter)
	{
		String esPropertyName = WfsEsParameters.mapUIColumnToESProperty(searchParameter.getFieldName());
		
		ListParameter listParameter = ListParameter.class.cast(searchParameter);
		List<Object> values = extractListValues(listParameter);
		
		// EQUAL matches documents whose property equals any one of the values.
		if (((ListParameter)searchParameter).getOperator() == SearchOperator.EQUAL)
		{			
		    return QueryBuilders.termsQuery(esPropertyName, values);
		}
		else if (((ListParameter)searchParameter).getOperator() == SearchOperator.IN)
		{	
		    // An IN with no values matches every document that has the property at all.
		    if (values == null || values.size() == 0)
            {
		        return QueryBuilders.existsQuery(esPropertyName);
            }
		    
			// Only an exact "ACTIVE" string triggers this: ["ACTIVE"] becomes ["ACTIVE",
			// "CREATED", "BUSY", "RUNNING"], with ACTIVE kept.
			if (values.contains(ProcessStatus.ACTIVE.toString()))
			{
				values.add(ProcessStatus.CREATED.toString());
				values.add(ProcessStatus.BUSY.toString());
				values.add(ProcessStatus.RUNNING.toString());
			}
			return new BoolQueryBuilder().should(QueryBuilders.termsQuery(esPropertyName, values));
		}
		return null;
	}
	
	/**
	 * Converts non-primitive list values to their string form, dropping nulls
	 */
	static List<Object> extractListValues(ListParameter listParameter)
	{
	    List<Object> values = listParameter.getValues();
	    // Only the first element's type decides. A null or empty list gives "" here, so the list
	    // is returned as it is.
	    Object firstObject = values == null || values.isEmpty()?"":listParameter.getValues().get(0);
        // With a first element that ClassUtils does not count as primitive, [A, null, B] becomes
        // the strings of A and B. A primitive or null first element leaves the list untouched,
        // nulls included.
        if(firstObject != null && !"".equals(firstObject) && !ClassUtils.isPrimitiveType(firstObject))
        {
            values = values.stream().filter((o) -> o!=null).map(Object::toString).collect(Collectors.toList());
        }
	    return values;
	}
	
	private static QueryBuilder getRangeParameterFilter(SearchParameterBase searchParameter)
	{
		String esPropertyName = WfsEsParameters.mapUIColumnToESProperty(searchParameter.getFieldName());
		// Both bounds are inclusive, and a blank bound is left unset, giving a one-sided range.
		RangeQueryBuilder rangeFilterBuilder = QueryBuilders.rangeQuery(esPropertyName)
				                                            .includeLower(true)
				                                            .includeUpper(true);
		
		String from = RangeParameter.class.cast(searchParameter).getFrom();
		if (StringUtils.isNotBlank(from))
		{
			// Range bounds are sent in the full timestamp format (yyyy-MM-dd'T'HH:mm:ss.SSSZ)
			String fromDate = getFullLongFormatedDate(from);
			// An input not in yyyy-MM-dd HH:mm:ss form converts to null before it is passed as the
			// bound.
			rangeFilterBuilder.from(fromDate);
		}

		String to = RangeParameter.class.cast(searchParameter).getTo();
		if (StringUtils.isNotBlank(to))
		{
			
			String toDate = getFullLongFormatedDate(to);
			rangeFilterBuilder.to(toDate);
		}
		return rangeFilterBuilder;
	}	
	
	private static String getFullLongFormatedDate(String dateString)
	{
		Date date = getDateFormat(dateString);
		return getFullLongFormatedDate(date);
	}

	private static String getFullLongFormatedDate(Date date)
	{
		// Z writes the offset of the JVM's default time zone, such as +0100, since
		// SimpleDateFormat formats in that zone.
		return date == null? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
	}

	private static QueryBuilder getValueParameterFilter(SearchParameterBase searchParameter)
	{		
		String esPropertyName = WfsEsParameters.mapUIColumnToESProperty(searchParameter.getFieldName());
		Object value = ((ValueParameter)searchParameter).getValue();
		if (value !=null && isProcessStatus(value.toString()))
		{
			// Status names are matched ignoring case and then upper-cased, so "active" becomes
			// "ACTIVE" and reaches the check below.
			value = value.toString().toUpperCase();
		}
		
		if (((ValueParameter)searchParameter).getOperator() == SearchOperator.EQUAL)
		{
			if (value == null)
			{
				// A null EQUAL value matches documents that lack the property.
				return new BoolQueryBuilder().mustNot(QueryBuilders.existsQuery(esPropertyName));
			}
			
			if (ProcessStatus.ACTIVE.toString().equals(value))
			{
				// ACTIVE is widened to a match on CREATED, RUNNING or BUSY. Unlike the list path,
				// ACTIVE itself is not included.
				return new BoolQueryBuilder().should(QueryBuilders.termsQuery(esPropertyName, ProcessStatus.CREATED.toString(),  ProcessStatus.RUNNING.toString(), ProcessStatus.BUSY.toString()));
			}
			return QueryBuilders.termQuery(esPropertyName, value);
		}
		else if (((ValueParameter)searchParameter).getOperator() == SearchOperator.IN)
		{
			// IN with a single value becomes a one-value terms query.
			return new BoolQueryBuilder().should(QueryBuilders.termsQuery(esPropertyName,value));
		}
		else if (((ValueParameter)searchParameter).getOperator() == SearchOperator.LIKE)
        {
            // The value is wrapped for a substring match: "abc" becomes "*abc*".
            return QueryBuilders.wildcardQuery(esPropertyName,  "*"+value+"*");
        }
		return null;
	}
	
	
	/**
	 * Compares against each enum constant's name(), ignoring case.
	 */
	private static boolean isProcessStatus(String value)
	{
		for (ProcessStatus status : ProcessStatus.values())
		{
			if (status.name().equalsIgnoreCase(value))
			{
				return true;
			}
		}
		return false;
	}
	
}
