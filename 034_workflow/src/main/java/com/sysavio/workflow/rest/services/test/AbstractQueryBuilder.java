/*
 * Builds a request URL by starting a UriBuilder at the base URL plus a resource path and appending
 * one query parameter per fluent call; subclasses turn the builder into a string in build.
 */
package com.sysavio.workflow.rest.services.test;

import com.google.common.base.Preconditions;

import javax.ws.rs.core.UriBuilder;

public abstract class AbstractQueryBuilder
{
	protected String baseUrl; //ie. http://localhost:8081/
	protected String path;
	
	protected String detail;
	
	protected int start;
	protected int count;
	
	protected String order;
	protected String sort;

	protected UriBuilder ub;

	protected AbstractQueryBuilder(String baseUrl, String path)
	{
		this.baseUrl = Preconditions.checkNotNull(baseUrl);
		this.path = Preconditions.checkNotNull(path);
		
		// These defaults are only kept in the fields; start and count reach the URL only when
		// their setters are called.
		start = 0;
		count = 10;
		
		ub = UriBuilder.fromUri(baseUrl).path(path);
	}
	
	public AbstractQueryBuilder start(int start)
	{
		this.start = start;
		// queryParam appends rather than replaces, so calling a setter twice puts the parameter in
		// the query twice.
		ub.queryParam("start", this.start);
		
		return this;
	}
	
	public AbstractQueryBuilder count(int count)
	{
		this.count = count;
		ub.queryParam("count", this.count);
		
		return this;
	}
	
	public AbstractQueryBuilder order(String order)
	{
		this.order = order;
		ub.queryParam("order", this.order);
		
		return this;
	}

	public AbstractQueryBuilder sortBy(String sort)
	{
		this.sort = sort;
		ub.queryParam("sort", this.sort);
		
		return this;
	}
	
	public AbstractQueryBuilder detail(String detail)
	{
		this.detail = Preconditions.checkNotNull(detail);
		ub = ub.queryParam("detail", this.detail);
		
		return this;
	}

	public abstract String build();
}
