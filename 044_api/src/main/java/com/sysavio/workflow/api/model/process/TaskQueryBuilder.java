/*
 * Builds task query URLs under "tasks", or under a path the caller gives. user() adds the user as
 * an extra path segment, not as a query parameter.
 */
package com.sysavio.workflow.api.model.process;

import static com.google.common.base.Preconditions.checkNotNull;

import com.sysavio.workflow.api.model.AbstractQueryBuilder;

/**
 * 
 * Query builder for user tasks
 * 
 */
public class TaskQueryBuilder extends AbstractQueryBuilder {

	private static final String PATH = "tasks";
	private String user;

	public TaskQueryBuilder(String baseUrl) {
		super(baseUrl, PATH);
	}

	public TaskQueryBuilder(String baseUrl, String path) {
		super(baseUrl, path);
	}

	/**
	 * Filter tasks for user
	 * 
	 * @param user
	 * @return TaskQueryBuilder
	 */
	public TaskQueryBuilder user(String user) {
		this.user = checkNotNull(user);
		// path() appends, so calling user() twice nests both names, for example tasks/a/b.
		this.ub = this.ub.path(this.user);
		return this;
	}

	@Override
	public String build() {
		return this.ub.build().toASCIIString();
	}

}
