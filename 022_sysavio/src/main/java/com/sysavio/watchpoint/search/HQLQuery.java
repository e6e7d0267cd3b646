/*
 * Holds the fixed HQL keyword and punctuation fragments; all but PERIOD include surrounding spaces
 * so concatenated pieces stay separated.
 */
package com.sysavio.watchpoint.search;

enum HQLQuery { 

	PERIOD("."), FROM(" from "), WHERE(" where "), WITH(" with "), AND(" and "), OR(" or "), ASC(" asc "), DESC(" desc "),
	SELECT(" select "), SELECT_DISTINCT(" select distinct "), COUNT(" count(*) "), ORDERBY(" order by "),
	INNER_JOIN(" join "), LEFT_JOIN(" left outer join ");
	
	private final String value;
	
	HQLQuery (String value) {
		this.value = value;
	}
	
	/**
	 * Concatenation inserts this text, not the constant name.
	 */
	public String toString () {
		return value;
	}
}
