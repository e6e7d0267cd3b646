/*
 * Sorts rows that include one null name with a SortCriteria comparator on the name property, and
 * checks only that the rows with names keep their order.
 */
package com.sysavio.workflow.web.util;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A list sorted by a getter, as the console's pagers sort their pages.
 */
public class SortCriteriaTest {

	public static class Row {
		private final String name;

		public Row(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	@Test
	public void rowWithoutValueLeavesTheOthersSorted() {
		List<Row> rows = new ArrayList<Row>();
		for (String name : new String[] { "b", null, "a" }) {
			rows.add(new Row(name));
		}
		Collections.sort(rows, SortCriteria.create("name", true));
		List<String> names = new ArrayList<String>();
		for (Row row : rows) {
			names.add(row.getName());
		}
		// Where the null row lands is not asserted; the sort must not throw, and it must put a
		// before b.
		assertTrue(names.toString(), names.indexOf("a") < names.indexOf("b"));
	}
}
