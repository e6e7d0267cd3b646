/*
 * Sends a GET to the URL built by its query builder and reads the "activity" array and the "total"
 * field from the JSON reply. It returns the converted activities in an ActivityListResponse.
 */
package com.sysavio.workflow.api;

import com.google.common.collect.Lists;
import com.sysavio.workflow.api.model.process.Activity;
import com.sysavio.workflow.api.model.process.ActivityListResponse;
import com.sysavio.workflow.api.model.process.ActivityQueryBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Implements access to the {@code Activity} resource.
 */
public class Activities extends AbstractClientRequest<ActivityListResponse> {
  
  private String baseUrl;
  
  private ActivityQueryBuilder query;
  
  /**
   * C'tor
   */
  Activities(String baseUrl) {
    this.baseUrl = baseUrl;
    // Created once per instance and returned by query(), so anything set through it shapes the URL
    // that execute() requests.
    this.query = new ActivityQueryBuilder(this.baseUrl);
  }
  
  /**
   * Builds a query.
   */
  public ActivityQueryBuilder query() {
    return query;
  }
  
  @Override
  public ActivityListResponse execute() throws IOException {
    // request() also stores the map that getTotal() reads, so total must be read after this call.
    Map<String, Object> map = request();
    Integer total = getTotal();
    
    List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("activity");
    return new ActivityListResponse(getItems(list), total);
  }

  @Override
  protected URL url() throws IOException {
    return new URL(query.build());
  }
  
  /**
   * Returns list of activities.
   */
  private List<Activity> getItems(List<Map<String, Object>> response) {
    // Lists.transform gives a lazy view, so each activity is converted on access, not up front.
    return Lists.transform(response, Converters.forActivity());
  }


}
