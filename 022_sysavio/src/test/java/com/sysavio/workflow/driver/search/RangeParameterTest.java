/*
 * Checks that a numeric range parameter with both bounds set ends its partial where clause with a
 * between predicate on the variable.
 */
package com.sysavio.workflow.driver.search;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RangeParameterTest {

	@Test
	public void rangeOnAVariableGivesItsPredicate() {
		RangeParameter range = new RangeParameter("priority", SearchType.NUMERIC, true);
		range.setFrom("2");
		range.setTo("5");
		assertTrue(range.getPartialWhereClause().endsWith("priority between 2 AND 5"));
	}
}
