/*
 * Builds the URL string for a templates query: the constructor passes the base URL and the
 * "templates" path to the superclass. Then id adds a path segment, while category and filter add
 * query parameters; each rejects null and replaces the inherited ub with the call's result. Path
 * segments follow the order of the id calls, and build returns the ASCII form.
 */
package com.sysavio.workflow.rest.services.test;

import com.google.common.base.Preconditions;

/**
 * Builds a query to the Templates API.
 */
public class TemplateQueryBuilder extends AbstractQueryBuilder {

    private static final String PATH = "templates";

    private String category;

    private String id;

    private String filter;

    public TemplateQueryBuilder(String baseUrl) {
        super(baseUrl, PATH);
    }

    public TemplateQueryBuilder id(String id) {
        this.id = Preconditions.checkNotNull(id);
        ub = ub.path(this.id);
        return this;
    }

    public TemplateQueryBuilder category(String category) {
        this.category = Preconditions.checkNotNull(category);
        ub = ub.queryParam("category", this.category);
        return this;
    }

    public TemplateQueryBuilder filter(String filter) {
        this.filter = Preconditions.checkNotNull(filter);
        ub = ub.queryParam("filter", this.filter);
        return this;
    }

    @Override
    public String build() {
        return ub.build().toASCIIString();
    }
}
