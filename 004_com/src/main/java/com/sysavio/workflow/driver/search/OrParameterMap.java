/*
 * Builds a predicate that matches one value against any of several named variables. Each added
 * name becomes a clause requiring the alias row's name to equal it and its value to contain the
 * stored value. The clauses are joined with OR inside one bracket, after conditions that tie the
 * alias to the process.
 */
package com.sysavio.workflow.driver.search;

import java.util.ArrayList;
import java.util.List;

public class OrParameterMap extends SearchParameterBase 
{
	private List<String> paramList = new ArrayList<String>();
	private Object value;
	
	public OrParameterMap(String fieldName,SearchType fieldType,Object val) 
	{
		super(fieldName, fieldType,true);
		value = val;
	}
	
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void addParam(String fieldName)
	{
		paramList.add(fieldName);
	}


	@Override
	public String getPredicate() 
	{
		// With no names added the predicate is the empty string rather than null.
		if(paramList == null || paramList.size() == 0)
		{
			return "";
		}
		else
		{
			String predicate=null;
			for(String fieldName:paramList)
			{
				if(predicate==null)
				{
					predicate = "process =" + alias + ".processInstance AND " + alias +".tokenVariableMap is not null AND" + " (";
				}
				else
				{
					predicate +=" OR ";
				}
				predicate += " ( ";
				predicate += alias + ".name = '" + String.valueOf(fieldName).replace("'", "''") + "'";
				predicate += " AND " +  alias + ".value LIKE '%" + String.valueOf(value).replace("'", "''") +"%'";
				predicate += " ) ";
			}
			if(predicate==null)
				return "";
			else
				return predicate + ") ";
		}
	}
}
