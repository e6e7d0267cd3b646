package com.sysavio.workflow.driver.search;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Range Parameter Wraps a start value and an end value for a field. The search
 * operator is BETWEEN
 */
public class RangeParameter extends SearchParameterBase{
	
	private String from = null;
	private String to = null;
	
	public RangeParameter(String name){
		super(name);
	}
	
	public RangeParameter(String name, SearchType fieldType) {
		super(name, fieldType);
	}

	public RangeParameter(String name, SearchType fieldType, boolean varInstance) {
		super(name, fieldType, varInstance);
	}

	public RangeParameter(String name, SearchType fieldType, String from){
		this(name, fieldType);
		this.from = from;
	}
	
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {		
		this.to = to;
	}

	@Override
	public String getPredicate() {
		String result = null;
		if(getFieldType() == SearchType.STRING){
			// A null or empty bound is treated as absent. With only one bound set, the range
			// becomes a one-sided comparison.
			if (from == null || from.equals("")) {
				// TO is only set
				result = (" <= '" + escapeLiteral(to) + "'");
			} else if (to == null || to.equals("")) {
				// FROM is only set
				result = (" >= '" + escapeLiteral(from) + "'");
			} else {
				// both From and To are set
				result = " between '" + escapeLiteral(from) + "' AND '" + escapeLiteral(to) + "'";
			}
		} else if(getFieldType() == SearchType.DATE){
			// Both date branches that involve the end date use the end-of-day timestamp from
			// getModifiedToDate with the date-time pattern, while the start date keeps the plain
			// day pattern.
			if (from == null || from.equals("")) {
				// TO is only set
				result = (" <= to_date('" + getModifiedToDate() + "','" + SearchParameterBase.DATE_FORMAT_BETTER_HQL + "' )");
			} else if (to == null || to.equals("")) {
				// FROM is only set
				result = (" >= to_date('" + escapeLiteral(from) + "','" + SearchParameterBase.DATE_FORMAT + "' )");
			} else {
				// both From and To are set
				result = " between to_date('" + escapeLiteral(from) + "','" + SearchParameterBase.DATE_FORMAT + "' ) AND to_date('" + getModifiedToDate() + "','" + SearchParameterBase.DATE_FORMAT_BETTER_HQL + "' )";
			}
		} else {
			// Every type other than STRING and DATE lands here unquoted. numericValue checks only
			// NUMERIC values.
			if (from == null || from.equals("")) {
				// TO is only set
				result = (" <= " + numericValue(to) );
			} else if (to == null || to.equals("")) {
				// FROM is only set
				result = (" >= " + numericValue(from));
			} else {
				// both From and To are set
				result = " between " + numericValue(from) + " AND " + numericValue(to);
			}
		}
		return result;
	}

	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private String numericValue(String value) {
		if (value != null && getFieldType() == SearchType.NUMERIC) {
			// Parsed only to reject non-numeric text with NumberFormatException. The untrimmed
			// value is returned.
			new BigDecimal(value.trim());
		}
		return value;
	}

	private String getModifiedToDate() {
		String result = to;
		// if the end date is set, it should be inclusive. So set it to the end of the
		// day
		if (to != null && !to.equals("")) {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			SimpleDateFormat formatBetter = new SimpleDateFormat(DATE_TIME_FORMAT);
			GregorianCalendar c = new GregorianCalendar();
			try {
				// Adding one day and then subtracting one second moves the end date to 23:59:59 of
				// the same day, so the whole end day is inclusive. Text that does not match
				// yyyy-MM-dd is rethrown as a RuntimeException.
				c.setTimeInMillis(format.parse(to).getTime());
				c.add(GregorianCalendar.DATE, 1);
				c.add(GregorianCalendar.SECOND, -1);
				// The output follows DATE_TIME_FORMAT, which must stay aligned with
				// DATE_FORMAT_BETTER_HQL.
				result = formatBetter.format(c.getTime());
			} catch (ParseException e) {
				throw new RuntimeException("Could not evaluate the 'to' date" + to, e);
			}
		}
		return result;
	}
	
	public static SearchParameterBase createDate(String key, Date date) {
		// Only the start bound is set, so the predicate is ">= to_date(...)" for that day.
		return new RangeParameter(key, SearchType.DATE, new SimpleDateFormat(DATE_FORMAT).format(date));
	}
}
