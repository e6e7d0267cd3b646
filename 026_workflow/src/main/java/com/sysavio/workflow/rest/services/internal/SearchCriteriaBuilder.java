/*
 * Accumulates search parameters for a SearchCriteria through chained calls that each return this,
 * and build returns that same instance, so calls made after build still change it. Most setters do
 * nothing for null input, createId also skips empty text, and sortOrder adds a sort only for
 * exactly "asc" or "desc". start and count set fields, while id always adds a parameter, even for
 * null. Each call adds a new parameter rather than replacing an earlier one. The date setters use
 * startTime, or endTime when built with true.
 */
package com.sysavio.workflow.rest.services.internal;

import com.google.common.base.Strings;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.Locale;

/**
 * Build criteria object based on passed parameters
 */
public class SearchCriteriaBuilder {
	private static final String ASCENDING = "asc";
	private static final String DESCENDING = "desc";
	private SearchCriteria searchCriteria;
	/**
	 * Field name shared by both date setters; only the boolean constructor can change it.
	 */
	private String dateField = "startTime";

	public SearchCriteriaBuilder() {
		searchCriteria = new SearchCriteria();
	}
	
	public SearchCriteriaBuilder(boolean searchByEndDate) {
		if (searchByEndDate) {
			dateField = "endTime";
		}
		
		searchCriteria = new SearchCriteria();
	}

	public SearchCriteriaBuilder startDate(final String startDate) {
		if (null == startDate) {
			return this;
		}
		// Setting date range parameter
		RangeParameter dateParam = new RangeParameter(dateField, SearchType.DATE, false);
		// startDate and endDate each add their own RangeParameter, one with only from and one with
		// only to, so giving both adds two parameters on the same field.
		dateParam.setFrom(startDate);
		searchCriteria.addParameter(dateParam);
		return this;
	}
	
	public SearchCriteriaBuilder endDate(final String endDate) {
		if (null == endDate) {
			return this;
		}
		// Setting date range parameter
		RangeParameter dateParam = new RangeParameter(dateField,
				SearchType.DATE, false);
		dateParam.setTo(endDate);
		searchCriteria.addParameter(dateParam);
		return this;
	}
	

	public SearchCriteriaBuilder providerId(final String providerId) {
		if (null == providerId) {
			return this;
		}
		// Setting provider id parameter
		searchCriteria.addParameter(getProviderIdSearchParameter(providerId));
		return this;
	}

	public SearchCriteriaBuilder titleId(final String titleId) {
		if (null == titleId) {
			return this;
		}
		// Setting title id parameter
		searchCriteria.addParameter(new ValueParameter("titleId",
				SearchType.STRING, titleId));
		return this;
	}

	public SearchCriteriaBuilder status(final String status) {
		if (null == status) {
			return this;
		}
		// Processing status values
		searchCriteria.addParameter(getStatusSearchParameter(status));
		return this;
	}

	public SearchCriteriaBuilder start(final int start) {
		searchCriteria.setStartingRecordNumber(start);
		return this;
	}

	public SearchCriteriaBuilder count(final int count) {
		searchCriteria.setRecordsCount(count);
		return this;
	}

	public SearchCriteriaBuilder sortOrder(final String sort, final String order) {
		// Matching is exact and case-sensitive: "ASC" or a null order adds no sort parameter.
		if (ASCENDING.equals(order)) {
			searchCriteria.addParameter(new SortParameter(sort,
					SortingOrder.ASCENDING));
		} else if (DESCENDING.equals(order)) {
			searchCriteria.addParameter(new SortParameter(sort,
					SortingOrder.DESCENDING));
		}
		return this;
	}

	public SearchCriteriaBuilder templates(final Long[] templates) {
		if (null == templates) {
			return this;
		}
		
		searchCriteria.addParameter(getTemplateIdSearchParameter(templates));
		return this;
	}

	public SearchCriteriaBuilder includeDeleted(final boolean includeDeleted) {
		if (includeDeleted) {
			// Adds a parameter named "all" only when true; false adds nothing.
			searchCriteria.addParameter(new ValueParameter("all"));
		} 
		return this;
	}

	public SearchCriteriaBuilder createId(final String createId) {
		if (!Strings.isNullOrEmpty(createId)) {
			searchCriteria.addParameter(new ValueParameter("createId",
					SearchType.STRING, createId));
		}
		return this;
	}
	
	public SearchCriteriaBuilder id(final Long processId) {
		searchCriteria.addParameter(new ValueParameter("id",
				SearchType.NUMERIC, false, processId));
		return this;
	}

	public SearchCriteria build() {
		return searchCriteria;
	}

	private SearchParameterBase getStatusSearchParameter(String status) {
		// Split on commas with no trimming; for "x,y" each part is upper-cased with Locale.ROOT,
		// so the result does not depend on the server locale, and looked up as X and Y; a name not
		// in ProcessStatus makes valueOf throw IllegalArgumentException.
		String[] processStatuses = status.split(",");

		ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);

		for (String processStatus : processStatuses) {
			parameter.addValue(ProcessStatus.valueOf(processStatus.toUpperCase(Locale.ROOT)));
		}

		return parameter;
	}
	
	private SearchParameterBase getTemplateIdSearchParameter(Long[] templates) {
		ListParameter parameter = new ListParameter("templateId", SearchType.NUMERIC);

		for (Long template : templates) {
			parameter.addValue(template);
		}
		
		return parameter;
	}
	
	private SearchParameterBase getProviderIdSearchParameter(String providerId) {
		// Split on commas without trimming, so "p1, p2" gives "p1" and " p2" with its leading
		// space.
		String[] providerIds = providerId.split(",");

		ListParameter parameter = new ListParameter("providerId", SearchType.STRING);

		for (String provider : providerIds) {
			parameter.addValue(provider);
		}

		return parameter;
	}
}
