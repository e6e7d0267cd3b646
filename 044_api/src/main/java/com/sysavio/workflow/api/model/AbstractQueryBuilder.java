/*
 * Base for the query builders. It holds a UriBuilder seeded with the base URL plus a resource
 * path, and each setter appends a query parameter to it and returns this for chaining. Subclasses
 * add their own filters to the same ub and implement build() to render it. The start and count
 * fields default to 0 and 10, but those defaults reach the URI only if start() or count() is
 * called.
 */
package com.sysavio.workflow.api.model;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.ws.rs.core.UriBuilder;

public abstract class AbstractQueryBuilder {

	protected String baseUrl;
	protected String path;
	protected String detail;
	protected int start;
	protected int count;
	protected String order, sort;

	protected UriBuilder ub;

	protected AbstractQueryBuilder(String baseUrl, String path) {
		this.baseUrl = checkNotNull(baseUrl);
		this.path = checkNotNull(path);
		this.start = 0;
		this.count = 10;
		// UriBuilder.path joins segments with a slash, so a base ending in api with path "tasks"
		// yields .../api/tasks.
		this.ub = UriBuilder.fromUri(baseUrl).path(path);
	}

	/**
	 * Start of results
	 * 
	 * @param start (default:0)
	 * @return AbstractQueryBuilder
	 */
	public AbstractQueryBuilder start(int start) {
		this.start = start;
		// queryParam appends rather than replaces, so calling start() twice leaves two start
		// parameters in the URI while the field keeps only the last value.
		this.ub.queryParam("start", this.start);
		return this;
	}

	public AbstractQueryBuilder count(int count) {
		this.count = count;
		this.ub.queryParam("count", this.count);
		return this;
	}

	/**
	 * Order results
	 * 
	 * @param order
	 * @return AbstractQueryBuilder
	 */
	public AbstractQueryBuilder order(String order) {
		this.order = order;
		this.ub.queryParam("order", this.order);
		return this;
	}

	/**
	 * Sort results
	 * 
	 * @param sort
	 * @return AbstractQueryBuilder
	 */
	public AbstractQueryBuilder sortBy(String sort) {
		this.sort = sort;
		this.ub.queryParam("sort", this.sort);
		return this;
	}

	/**
	 * Detail level of result
	 * 
	 * @param detail
	 * @return AbstractQueryBuilder
	 */
	public AbstractQueryBuilder detail(String detail) {
		this.detail = checkNotNull(detail);
		this.ub = this.ub.queryParam("detail", this.detail);
		return this;
	}
	
	
	public abstract String build();

}
