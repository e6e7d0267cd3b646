/*
 * Builds template query URLs under "templates". id() appends the template id as a path segment,
 * while category() and filter() add query parameters.
 */
package com.sysavio.workflow.api.model.process;

import static com.google.common.base.Preconditions.checkNotNull;

import com.sysavio.workflow.api.model.AbstractQueryBuilder;

public class TemplateQueryBuilder extends AbstractQueryBuilder {

	private static final String PATH = "templates";

	private String category;
	private String id;
	private String filter;
	
	public TemplateQueryBuilder(String baseUrl) {
		super(baseUrl, PATH);
	}

	/**
	 * Template id
	 * 
	 * @param id
	 */
	public TemplateQueryBuilder id(String id) {
		this.id = checkNotNull(id);
		// UriBuilder keeps the path and the query apart, so id() may come before or after
		// category() and the id still lands before the query string.
		this.ub = this.ub.path(id);
		return this;
	}
	
	/**
	 * Template category
	 * 
	 * @param category
	 */
	public TemplateQueryBuilder category(String category) {
		this.category = checkNotNull(category);
		this.ub = this.ub.queryParam("category", this.category);
		return this;
	}
	
	/**
	 * Template filter
	 * 
	 * @param filter
	 */
	public TemplateQueryBuilder filter(String filter) {
		this.filter = checkNotNull(filter);
		this.ub = this.ub.queryParam("filter", this.filter);
		return this;
	}	
	
	@Override
	public String build() {
		// toASCIIString percent-encodes non-ASCII characters in the id, category or filter, so the
		// string is ready for new URL.
		return this.ub.build().toASCIIString();
	}
	
}
