/*
 * Fetches tasks and wraps them in a TaskListResponse. A TaskQueryBuilder on the base URL is
 * exposed by query() for callers to refine before execute(), and url() builds the request URL from
 * it.
 */
package com.sysavio.workflow.api;

import com.google.common.collect.Lists;
import com.sysavio.workflow.api.model.process.Task;
import com.sysavio.workflow.api.model.process.TaskListResponse;
import com.sysavio.workflow.api.model.process.TaskQueryBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class Tasks extends AbstractClientRequest<TaskListResponse> {

	private String baseUrl;
	private TaskQueryBuilder query;

	//FIXME remove access
	Tasks(String baseUrl) {
		this.baseUrl = baseUrl;
		this.query = new TaskQueryBuilder(this.baseUrl);
	}	

	public TaskQueryBuilder query() {
		return query;
	}
	
	@Override
	public TaskListResponse execute() throws IOException {
		Map<String, Object> response = request();
		// There is no single-item branch here. getTotal() must return non-null, because the value
		// is unboxed into the int parameter of TaskListResponse.
		Integer total = getTotal();
		List<Map<String, Object>> tasks = (List<Map<String, Object>>) response.get("tasks");
		return new TaskListResponse(getItems(tasks), total);
	}

	@Override
	protected URL url() throws IOException {
		return new URL(query.build());
	}
	
	private List<Task> getItems(List<Map<String, Object>> response) {
		// Lists.transform gives a lazy view that reconverts a task map on each read, and it
		// requires a non-null list.
		return Lists.transform(response, Converters.forTask());
	}	

}
