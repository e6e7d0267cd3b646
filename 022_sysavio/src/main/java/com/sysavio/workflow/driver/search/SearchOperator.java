/*
 * Enumerates search comparison operators, each printing as its constant name unless it carries its
 * own text.
 */
package com.sysavio.workflow.driver.search;

public enum SearchOperator
{
	EQUAL,
	LESSTHAN, 
	GREATERTHAN, 
	NOTEQUAL, 
	LIKE, 
	NOTIN("not in"), 
	IN, 
	GREATERTHANEQUAL,
	LESSTHANEQUAL,
	STARTSWITH, 
	ENDSWITH,
	ISEMPTY,
	ISNOTEMPTY,
	CONTAINS,
	DOESNOTCONTAIN,
	CONTAINSUNPARSABLE,
	LESSTHANTODAY,
	GREATERTHANTODAY;

	protected String key;

	SearchOperator(String key)
	{
		this.key = key;
	}
	SearchOperator(){}

	@Override
	public String toString()
	{
		// Only NOTIN sets a key, so it prints "not in".
		return (key == null || key.length() == 0) ? name() : key;
	}
}
