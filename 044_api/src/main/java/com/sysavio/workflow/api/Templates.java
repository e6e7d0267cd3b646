/*
 * Fetches templates and converts the reply map into a TemplateListResponse. A TemplateQueryBuilder
 * seeded with the base URL is handed out by query() so callers can set id, category or filter
 * before execute(), and url() renders it. When getTotal() returns a value, the "templates" list
 * and the page tokens are used; otherwise the reply is one template.
 */
package com.sysavio.workflow.api;

import com.google.common.collect.Lists;
import com.sysavio.workflow.api.model.process.Template;
import com.sysavio.workflow.api.model.process.TemplateListResponse;
import com.sysavio.workflow.api.model.process.TemplateQueryBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Templates extends AbstractClientRequest<TemplateListResponse> {

	private String baseUrl;
	private TemplateQueryBuilder query;

	//FIXME remove access
	Templates(String baseUrl) {
		this.baseUrl = baseUrl;
		this.query = new TemplateQueryBuilder(this.baseUrl);
	}	

	public TemplateQueryBuilder query() {
		return query;
	}
	
	@Override
	public TemplateListResponse execute() throws IOException {
		Map<String, Object> response = request();
		Integer total = getTotal();
		// A null total means the reply map itself is converted as a single template, reported as
		// total 1 and count 1.
		if (total != null) {
			List<Map<String, Object>> templates = (List<Map<String, Object>>) response.get("templates");
			return new TemplateListResponse(getItems(templates), total, getCount(), getPrevPageToken(), getNextPageToken());
		} else {
			Template template = Converters.forTemplate().apply(response);
			return new TemplateListResponse(Collections.singletonList(template), 1, 1);
		}
	}

	@Override
	protected URL url() throws IOException {
		return new URL(query.build());
	}
	
	private List<Template> getItems(List<Map<String, Object>> response) {
		// This is a lazy Guava view that reconverts an element on every access and requires a
		// non-null list.
		return Lists.transform(response, Converters.forTemplate());
	}

}
