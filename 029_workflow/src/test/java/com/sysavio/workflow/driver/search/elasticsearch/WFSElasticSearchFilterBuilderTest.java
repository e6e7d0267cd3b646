/*
 * Builds Elasticsearch filters from search parameters with the static getFilterBuilder and checks
 * the JSON text of each filter.
 */
package com.sysavio.workflow.driver.search.elasticsearch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;

import org.junit.Test;

/**
 * Search columns of the screens become filters on the fields of the "wfs" index.
 */
public class WFSElasticSearchFilterBuilderTest {

	@Test
	public void activeTokenStatusSearchesTheRunningStatusesOfTheStatusField() {
		// The screen column name tokenstatus must not reach the query; the value active expands to
		// three statuses on the status field.
		String query = WFSElasticSearchFilterBuilder.getFilterBuilder(
				new ValueParameter("tokenstatus", SearchType.PROCESSSTATUS, "active")).toString();
		assertTrue(query, query.contains("\"status\""));
		assertFalse(query, query.contains("tokenstatus"));
		assertTrue(query, query.contains("CREATED") && query.contains("RUNNING") && query.contains("BUSY"));
	}

	@Test
	public void hiddenSubProcessesAreThoseWithASuperProcessToken() {
		// A parameter with no value is enough; the builder turns it into a must_not on
		// superProcessTokenId.
		String query = WFSElasticSearchFilterBuilder.getFilterBuilder(new ValueParameter("hidesubprocess")).toString();
		assertTrue(query, query.contains("must_not"));
		assertTrue(query, query.contains("\"superProcessTokenId\""));
	}

	@Test
	public void startDateRangeCoversTheWholeLastDay() {
		// With from and to on the same day, the bounds come out as midnight of that day and
		// midnight of the following one.
		RangeParameter range = new RangeParameter("start", SearchType.DATE);
		range.setFrom("2020-03-01");
		range.setTo("2020-03-01");
		String query = WFSElasticSearchFilterBuilder.getFilterBuilder(range).toString();
		assertTrue(query, query.contains("\"startTime\""));
		assertTrue(query, query.contains("2020-03-01T00:00:00.000"));
		assertTrue(query, query.contains("2020-03-02T00:00:00.000"));
	}
}
