/*
 * Turns optional REST query parameters into one SearchCriteria through chained calls that all add
 * to the same instance held in searchCriteria. The String and array setters ignore null, so
 * callers can pass raw request values straight through. Comma-separated values become list
 * parameters. build returns that same instance rather than a copy, so calls made after build still
 * change it.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

/**
 * This builder is responsible for creating SearchCriteria objects from the
 * request parameters.
 * 
 */
public class SearchCriteriaBuilder
{
	private static final String ASCENDING = "asc";

	private static final String DESCENDING = "desc";

	/**
	 * The single criteria object that every setter mutates and that build hands out.
	 */
	private SearchCriteria searchCriteria = new SearchCriteria();

	public SearchCriteriaBuilder() {

	}

	public SearchCriteriaBuilder startDate(String dateFrom) {
		if (dateFrom == null)
			return this;

		// startDate and endDate each add their own range on "startTime", one with only a lower
		// bound and one with only an upper bound, so passing both yields two range parameters.
		RangeParameter range = new RangeParameter("startTime", SearchType.DATE,
				false);
		range.setFrom(dateFrom);
		searchCriteria.addParameter(range);
		return this;
	}

	public SearchCriteriaBuilder endDate(String dateTo) {
		if (dateTo == null)
			return this;

		RangeParameter range = new RangeParameter("startTime", SearchType.DATE,
				false);
		range.setTo(dateTo);
		searchCriteria.addParameter(range);
		return this;
	}

	public SearchCriteriaBuilder providerId(String providerId) {
		if (providerId == null)
			return this;

		searchCriteria.addParameter(getProviderIdSearchParameter(providerId));

		return this;
	}

	public SearchCriteriaBuilder titleId(String titleId) {
		if (titleId == null)
			return this;

		searchCriteria.addParameter(new ValueParameter("titleId",
				SearchType.STRING, titleId));

		return this;
	}

	public SearchCriteriaBuilder status(String status) {
		if (status == null)
			return this;

		searchCriteria.addParameter(getStatusSearchParameter(status));
		return this;
	}

	/**
	 * The offset and page size are set without checks, and calling either setter again overwrites
	 * the earlier value.
	 */
	public SearchCriteriaBuilder start(int start) {
		searchCriteria.setStartingRecordNumber(start);
		return this;
	}

	public SearchCriteriaBuilder count(int count) {
		searchCriteria.setRecordsCount(count);
		return this;
	}

	public SearchCriteriaBuilder sortOrder(String sortBy, String order) {
		// Matching is case-sensitive: only "asc" or "desc" add a sort, while "ASC", null or
		// anything else leaves the criteria unsorted; sortBy is passed on as given.
		if (ASCENDING.equals(order)) {
			searchCriteria.addParameter(new SortParameter(sortBy,
					SortingOrder.ASCENDING));
		}
		else if (DESCENDING.equals(order)) {
			searchCriteria.addParameter(new SortParameter(sortBy,
					SortingOrder.DESCENDING));
		}
		return this;
	}

	public SearchCriteriaBuilder templates(Long[] templates) {
		if (templates == null)
			return this;

		searchCriteria.addParameter(getTemplateIdSearchParameter(templates));
		return this;
	}

	public SearchCriteria build() {
		return searchCriteria;
	}

	private SearchParameterBase getStatusSearchParameter(String status) {
		// Splits on commas without trimming, so "running,paused" gives RUNNING and PAUSED, while "
		// paused" or an unknown name makes ProcessStatus.valueOf throw IllegalArgumentException.
		String[] processStatuses = status.split(",");

		ListParameter parameter = new ListParameter("status",
				SearchType.PROCESSSTATUS);

		for (String processStatus : processStatuses)
			parameter.addValue(ProcessStatus.valueOf(processStatus
					.toUpperCase()));

		return parameter;
	}

	private SearchParameterBase getTemplateIdSearchParameter(Long[] templates) {
		ListParameter parameter = new ListParameter("templateId",
				SearchType.NUMERIC);

		// Every array element is added as given, in array order.
		for (Long template : templates)
			parameter.addValue(template);

		return parameter;
	}

	private SearchParameterBase getProviderIdSearchParameter(String providerId) {
		// "p1,p2" becomes a STRING list parameter holding "p1" and "p2"; an inner empty piece, as
		// in "p1,,p2", is kept as an empty string.
		String[] providerIds = providerId.split(",");

		ListParameter parameter = new ListParameter("providerId",
				SearchType.STRING);

		for (String provider : providerIds)
			parameter.addValue(provider);

		return parameter;
	}
}
