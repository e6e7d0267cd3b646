/*
 * Builds an IN or NOT IN predicate fragment from a list of values for one field. Values accumulate
 * through addValue and addValues, setOperator checks the operator, and getPredicate formats each
 * value by the field type before joining them with commas.
 */
package com.sysavio.workflow.driver.search;

import java.util.ArrayList;
import java.util.List;

public class ListParameter extends SearchParameterBase 
{
	/**
	 * Stays null until a value is added or setValues is called; while null, getPredicate returns
	 * null.
	 */
	private List values;
	private SearchOperator operator;
	
	public ListParameter(String fieldName)
	{
		this(fieldName, SearchType.STRING);
	}
	
	public ListParameter(String fieldName,SearchType fieldType) 
	{
		this(fieldName, fieldType, SearchOperator.IN);
	}
	
	public ListParameter(String fieldName,SearchType fieldType,boolean variableInstance) 
	{
		this(fieldName, fieldType, SearchOperator.IN,variableInstance);
	}
	
	public ListParameter(String fieldName,SearchType fieldType, SearchOperator operator) 
	{
		this(fieldName, fieldType, operator, false);
	}
	
	/**
	 * Every other constructor ends here, so the operator check in setOperator runs for all of
	 * them.
	 */
	public ListParameter(String fieldName,SearchType fieldType, SearchOperator operator, boolean variableInstance) 
	{
		super(fieldName, fieldType, variableInstance);
		setOperator(operator);
	}
	public List getValues() 
	{
		return values;
	}
	
	public void setValues(List values) 
	{
		this.values = values;
	}
	
	public SearchOperator getOperator() {
		return operator;
	}
	
	public void setOperator(SearchOperator operator) 
	{
		// Only IN and NOTIN are accepted; any other operator, including null, throws
		// RuntimeException, so the field never holds a different value.
		if(operator==SearchOperator.IN || operator ==SearchOperator.NOTIN)
			this.operator = operator;
		else
			throw new RuntimeException("Search operator is invalid: " + operator);
	}
	
	public void addValue(Object val)
	{
		if(values==null)
			values = new ArrayList();
		values.add(val);
	}
	
	public void addValues(Object... values)
	{
		if(this.values==null)
			this.values = new ArrayList();
		for(Object value:values)
		{
			this.values.add(value);
		}
	}

	@Override
	public String getPredicate() 
	{
		String result = null;
		// Any operator other than IN is written as NOT IN, which matches the two values
		// setOperator allows.
		String operatorperfix = operator == SearchOperator.IN ? " IN (" : " NOT IN (";
		// An empty list also yields null, because the loop never sets result.
		if (values == null)
			return null;
		for (Object val:values)
		{
			if(result == null)
			{
				// The first value opens the list and later ones are prefixed by a comma; for
				// STRING values a and b with IN the result is " IN ('a','b')".
				result = operatorperfix + getFormattedValue(val);
			}
			else
			{
				result += "," + getFormattedValue(val);
			}
		}
		if(result!=null)
		{
			result +=")";
		}
		
		return result;
	}
	
	private String  getFormattedValue(Object val)
	{
		if (getFieldType() == SearchType.STRING)
		{
			// quotes are doubled so the value cannot end the string literal
			return "'" + String.valueOf(val).replace("'", "''") + "'";
		}
		else if (getFieldType() == SearchType.DATE)
		{
			// A DATE value is expected as text in yyyy-MM-dd form and is wrapped in to_date with
			// that pattern.
			return 
					new StringBuilder()
					.append("to_date('")
					.append(String.valueOf(val).replace("'", "''"))
					.append("','")
					.append("yyyy-MM-dd")
					.append("' )").toString();
		}
		else
		{
			// Other field types use toString without quotes, so a null value throws
			// NullPointerException here.
			return val.toString();
		}
	}	


}
