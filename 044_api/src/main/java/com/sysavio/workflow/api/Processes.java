/*
 * Sends a GET to the URL from its query builder, then converts the "processes" array of the JSON
 * reply into Process objects. It returns them together with the reply's "total" and "count"
 * fields.
 */
package com.sysavio.workflow.api;

import com.google.common.collect.Lists;
import com.sysavio.workflow.api.model.process.Process;
import com.sysavio.workflow.api.model.process.ProcessListResponse;
import com.sysavio.workflow.api.model.process.ProcessQueryBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Implements access to {@code Process} resource.
 */
public class Processes extends AbstractClientRequest<ProcessListResponse> {

  private String baseUrl;
  
  private ProcessQueryBuilder query;
  
  /**
   * C'tor
   */
  Processes(String baseUrl) {
    this.baseUrl = baseUrl;
    // The builder lives as long as this object, and query() exposes it so callers can shape the
    // URL before execute().
    this.query = new ProcessQueryBuilder(this.baseUrl);
  }
  
  /**
   * Builds a query.
   */
  public ProcessQueryBuilder query() {
    return query;
  }
  
  @Override
  public ProcessListResponse execute() throws IOException {
    // request() stores the parsed map that getTotal() and getCount() read afterwards.
    Map<String, Object> map = request();
    List<Process> items = getItems((List<Map<String, Object>>)map.get("processes"));
    // Both "total" and "count" must be present, because intValue() is called on them.
    return new ProcessListResponse(items, getTotal().intValue(), getCount().intValue());
  }

  @Override
  protected URL url() throws IOException {
    return new URL(query.build());
  }
  
  /**
   * Returns list of processes.
   */
  private List<Process> getItems(List<Map<String, Object>> response) {
    // The returned list is a lazy Guava view that converts each process on access.
    return Lists.transform(response, Converters.forProcess());
  }
}
