package com.sysavio.workflow.driver.search;

import java.util.ArrayList;
import java.util.List;

/** Class representation of a search parameter that is applied to a map of values. This type of parameter is used to return
 * results where any of the specified fields have the specified value. The specified value also supports wildcards.
 * 
 *
 */
public class OrParameterMap extends SearchParameterBase
{
	/**
	 * The List of parameters that make up this class.
	 */
	private List<String> paramList = new ArrayList<String>();
	
	/**
	 * Value of the parameter.
	 */
	private Object value;

	/** Constructor for for an OrParameterMap().
	 * 
	 * @param key - (String) the key.
	 * @param value - (Object) the value.
	 */
	public OrParameterMap(String key, SearchType fieldType, Object value)
	{
		super(key, fieldType, true);
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * Used to add a new field name (represented as a String) to the list of parameters.
	 * 
	 * @param fieldName - (String)
	 */
	public void addParam(String fieldName)
	{
		paramList.add(fieldName);
	}

	/**
	 * @see com.sysavio.workflow.driver.search.SearchParameterBase#getPredicate()
	 */
	@Override
	public String getPredicate()
	{
		if (paramList == null || paramList.size() == 0){return "";}
		String predicate = null;
		for (String fieldName : paramList)
		{
			if (predicate == null)
			{
				predicate = "process ="+this.alias + ".processInstance" +" AND "+alias+".tokenVariableMap is not null ";
				predicate += "AND (";

			}
			else
			{
				predicate += " OR ";
			}
			predicate += " ( ";
			predicate += alias + ".name = '" + escapeLiteral(fieldName) + "'"; 
			predicate += " AND " + alias + ".value LIKE '%" + escapeLiteral(value) + "%'"; 
			predicate += " ) ";
		}
		if (predicate == null){return "";}
		predicate += ") ";
		return predicate;
	}

	private static String escapeLiteral(Object val)
	{
		return String.valueOf(val).replace("'", "''");
	}

}
