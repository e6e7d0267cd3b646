/*
 * Checks how value parameters render predicates and partial where clauses for string, numeric and
 * date values under several operators, null values, the status key and ignored case, and that a
 * numeric comparison refuses a value that is not a number.
 */
package com.sysavio.workflow.driver.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueParameterTest {

	@Test
	public void rendersThePredicateOfEachKindOfValue() {
		// A single quote inside the value is doubled within the quoted literal.
		assertEquals(" = 'O''Neil'", new ValueParameter("name", SearchType.STRING, "O'Neil").getPredicate());
		assertEquals(" LIKE '%trans%'", new ValueParameter("name", SearchType.STRING, "trans", SearchOperator.CONTAINS).getPredicate());
		assertEquals(" >= 12.5", new ValueParameter("priority", SearchType.NUMERIC, "12.5", SearchOperator.GREATERTHANEQUAL).getPredicate());
		assertEquals(" < to_date('2026-12-01','yyyy-MM-dd' )", new ValueParameter("created", SearchType.DATE, "2026-12-01", SearchOperator.LESSTHAN).getPredicate());
		// A null value renders as an is null test, with EQUAL here and with ISEMPTY below.
		assertEquals(" is null", new ValueParameter("note", SearchType.STRING, null, SearchOperator.EQUAL).getPredicate());
		assertEquals(" not LIKE '%trans%'", new ValueParameter("name", SearchType.STRING, "trans", SearchOperator.DOESNOTCONTAIN).getPredicate());
		assertEquals(" is null", new ValueParameter("note", SearchType.STRING, null, SearchOperator.ISEMPTY).getPredicate());
		assertEquals(" = 12.5", new ValueParameter("priority", SearchType.NUMERIC, "12.5", SearchOperator.EQUAL).getPredicate());
	}

	@Test
	public void searchesActiveStatusInAnyCase() {
		// The status key with the value active renders as a fixed IN list on the token's
		// operational status, not as a comparison.
		assertEquals("token.operationalStatus IN (0,1,7)", new ValueParameter(SearchKeyConstants.STATUS, SearchType.STRING, "active").getPartialWhereClause());
	}

	@Test
	public void ignoresCaseOnTheColumnAsOnTheValue() {
		// With case ignored, the column is wrapped in lower() and the value lowered too, so MyFile
		// becomes 'myfile'.
		assertEquals("lower(token.name) = 'myfile'", new ValueParameter("name", SearchType.STRING, "MyFile", SearchOperator.EQUAL, true).getPartialWhereClause());
	}

	@Test(expected = RuntimeException.class)
	public void refusesANumericPredicateOnText() {
		// The value high is not a number, so building a greater-than predicate on it must throw.
		new ValueParameter("priority", SearchType.NUMERIC, "high", SearchOperator.GREATERTHAN).getPredicate();
	}
}
