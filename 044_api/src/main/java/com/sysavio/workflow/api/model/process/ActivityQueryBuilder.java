/*
 * Builds activity query URLs on AbstractQueryBuilder, using the path "activity" by default or a
 * path the caller supplies, and adds a providerId filter as a query parameter.
 */
package com.sysavio.workflow.api.model.process;

import static com.google.common.base.Preconditions.checkNotNull;

import com.sysavio.workflow.api.model.AbstractQueryBuilder;

public class ActivityQueryBuilder extends AbstractQueryBuilder {

	private static final String PATH = "activity";
	private String providerId;

	public ActivityQueryBuilder(String baseUrl) {
		super(baseUrl, PATH);
	}
	
	public ActivityQueryBuilder(String baseUrl, String path) {
		super(baseUrl, path);
	}
	
	/**
	 * Filter by provider
	 * 
	 * @param providerId
	 * @return ActivityQueryBuilder
	 */
	public ActivityQueryBuilder providerId(String providerId) {
		this.providerId = checkNotNull(providerId);
		this.ub = this.ub.queryParam("providerId", providerId);
		return this;
	}
	
	@Override
	public String build() {
		// toASCIIString percent-encodes any non-ASCII characters, so the result can be passed
		// directly to new URL.
		return this.ub.build().toASCIIString();
	}
	
}
