package com.sysavio.workflow.driver.search;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Range predicate. An empty or null bound leaves that side open, giving only an upper or a lower
 * comparison.
 */
public class RangeParameter extends SearchParameterBase 
{
	private String from = null;
	private String to = null;
	
	public RangeParameter(String fieldName) 
	{
		super(fieldName);
	}

	public RangeParameter(String fieldName,SearchType fieldType) 
	{
		super(fieldName, fieldType);
	}
	
	public RangeParameter(String fieldName,SearchType fieldType,boolean variableInstance) 
	{
		super(fieldName, fieldType, variableInstance);
	}
	
	public RangeParameter(String fieldName,SearchType fieldType,String from) 
	{
		this(fieldName,fieldType);
		this.from = from;
		
	}
	public String getFrom() 
	{
		return from;
	}
	
	public void setFrom(String from) 
	{
		this.from = from;
	}
	
	public String getTo() 
	{
		return to;
	}
	
	public void setTo(String to) 
	{
		this.to = to;
	}
	
	@Override
	public String getPredicate()
	{
		if (getFieldType() == SearchType.STRING)
		{
			// quotes are doubled so the bounds cannot end the string literal
			if (from == null || from.equals(""))
				return " <= '" + String.valueOf(to).replace("'", "''") +"'";
			if (to == null || to.equals(""))
				return " >= '" + from.replace("'", "''") +"'";
			return " between '" + from.replace("'", "''") +"' AND '" + to.replace("'", "''") +"'";
		}
		else if (getFieldType() == SearchType.DATE)
		{
			// The upper date bound uses the day after 'to' with a strict <, or the last second of
			// the 'to' day in a between, so rows at any time on the 'to' day still match.
			if (from == null || from.equals(""))
				return
						new StringBuilder()
						.append(" < to_date('")
								.append(getModifiedToDate())
								.append("','")
								.append("yyyy-MM-dd")
								.append("' )").toString();
			if (to == null || to.equals(""))
				return
						new StringBuilder()
						.append(" >= to_date('")
						.append(from.replace("'", "''"))
						.append("','")
						.append("yyyy-MM-dd")
						.append("' )").toString();
			return
					new StringBuilder()
					.append(" between to_date('")
					.append(from.replace("'", "''"))
					.append("','")
					.append("yyyy-MM-dd")
					.append("' ) AND to_timestamp('")
					.append(getEndOfToDate())
					.append("','")
					.append("yyyy-MM-dd hh24:mi:ss")
					.append("' )").toString();
		}
		else
		{
			// Numeric bounds go into the predicate unquoted, so each is checked as a number first.
			if (from == null || from.equals(""))
				return " <= " + getNumericBound(to);
			if (to == null || to.equals(""))	
				return " >= " + getNumericBound(from);
			return " between " + getNumericBound(from) +" AND " + getNumericBound(to);
		}
	}
	
	/**
	 * Returns the given bound after checking that it is a number.
	 */
	private String getNumericBound(String value)
	{
		if (value == null)
			return value;
		try
		{
			new BigDecimal(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException("Range bound is not a number: " + value, e);
		}
		return value.trim();
	}
	
	/**
	 * Returns the day after the 'to' date, so the upper bound covers the whole 'to' day.
	 */
	private String getModifiedToDate()
	{
		if (to == null || to.equals(""))
			return to;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		GregorianCalendar c = new GregorianCalendar();
		try
		{
			c.setTimeInMillis(format.parse(to).getTime());
		}
		catch (ParseException e)
		{
			throw new RuntimeException("Could not evaluate the 'to' date" + to, e);
		}
		c.add(Calendar.DATE, 1);
		return format.format(c.getTime());
	}
	
	/**
	 * Returns the last second of the 'to' day, the upper bound of an inclusive between.
	 */
	private String getEndOfToDate()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try
		{
			return format.format(format.parse(to)) + " 23:59:59";
		}
		catch (ParseException e)
		{
			throw new RuntimeException("Could not evaluate the 'to' date" + to, e);
		}
	}
}
