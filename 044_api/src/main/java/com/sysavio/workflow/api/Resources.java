/*
 * Fetches resources through the shared request base and turns the reply map into a
 * ResourceListResponse. The constructor seeds a ResourceQueryBuilder from the base URL. Callers
 * refine it through query() before calling execute(), and url() renders the builder's state at
 * that moment. execute() builds a paged list when getTotal() returns a value, and otherwise reads
 * the whole reply as one resource.
 */
package com.sysavio.workflow.api;

import com.google.common.collect.Lists;
import com.sysavio.workflow.api.model.resource.Resource;
import com.sysavio.workflow.api.model.resource.ResourceListResponse;
import com.sysavio.workflow.api.model.resource.ResourceQueryBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Resources extends AbstractClientRequest<ResourceListResponse> {

	private String baseUrl;
	private ResourceQueryBuilder query;

	//FIXME remove access
	Resources(String baseUrl) {
		this.baseUrl = baseUrl;
		this.query = new ResourceQueryBuilder(this.baseUrl);
	}	

	public ResourceQueryBuilder query() {
		return query;
	}
	
	@Override
	public ResourceListResponse execute() throws IOException {
		Map<String, Object> response = request();
		Integer total = getTotal();
		// With no total, the reply map itself is converted as a single resource and reported with
		// total 1 and count 1.
		if (total != null) {
			List<Map<String, Object>> resources = (List<Map<String, Object>>) response.get("resources");
			return new ResourceListResponse(getItems(resources), total, getCount(), getPrevPageToken(), getNextPageToken());
		} else {
			Resource resource = Converters.forResource().apply(response);
			return new ResourceListResponse(Collections.singletonList(resource), 1, 1);
		}
	}

	@Override
	protected URL url() throws IOException {
		return new URL(query.build());
	}
	
	private List<Resource> getItems(List<Map<String, Object>> response) {
		// Lists.transform returns a lazy view, so each map is converted again whenever an element
		// is read, and the list passed in must be non-null.
		return Lists.transform(response, Converters.forResource());
	}	

}
