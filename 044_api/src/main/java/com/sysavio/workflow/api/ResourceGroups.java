/*
 * Requests the URL from its query builder and reads the JSON reply in one of three shapes. A reply
 * with "total" and a "resourceGroups" array becomes a paged list. A reply with "total" and a
 * "resources" array becomes one group holding those resources. Any other reply is converted as a
 * single group object.
 */
package com.sysavio.workflow.api;

import com.google.common.collect.Lists;
import com.sysavio.workflow.api.model.resource.ResourceGroup;
import com.sysavio.workflow.api.model.resource.ResourceGroupListResponse;
import com.sysavio.workflow.api.model.resource.ResourceGroupQueryBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implements access to {@code ResourceGroup} resource.
 */
public class ResourceGroups extends AbstractClientRequest<ResourceGroupListResponse> {

  private String baseUrl;
  
  private ResourceGroupQueryBuilder query;
  
  /**
   * C'tor
   */
  ResourceGroups(String baseUrl) {
    this.baseUrl = baseUrl;
    this.query = new ResourceGroupQueryBuilder(this.baseUrl);
  }
  
  @Override
  public ResourceGroupListResponse execute() throws IOException {
    Map<String, Object> map = request();
    Integer total = getTotal();
    
    // Response may contain multiple pages
    if (total != null) {
      // If total is present without either array, the code falls through to the single-group case
      // below.
      if (map.containsKey("resourceGroups")) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("resourceGroups");
        // Paging tokens "prev" and "next" come from the same stored map as total and count.
        return new ResourceGroupListResponse(getItems(list), total, getCount(), getPrevPageToken(), getNextPageToken());
        
      } else if (map.containsKey("resources")) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("resources");
        // total and count are fixed at 1 because exactly one synthetic group is returned.
        return new ResourceGroupListResponse(Collections.singletonList(getResourceGroup(list)), Integer.valueOf(1), Integer.valueOf(1));
      }
    }
    // With no "total", the whole reply map is converted as one resource group.
    ResourceGroup group = Converters.forResourceGroup().apply(map);
    return new ResourceGroupListResponse(Collections.singletonList(group), Integer.valueOf(1), Integer.valueOf(1));
  }
  
  /**
   * Builds a query.
   */
  public ResourceGroupQueryBuilder query() {
    return query;
  }

  @Override
  protected URL url() throws IOException {
    return new URL(query.build());
  }
  
  /**
   * Returns resource group extracted from a map of resources.
   */
  private ResourceGroup getResourceGroup(List<Map<String, Object>> map) {
    // The group gets only its resources; id, name and its other fields stay unset.
    ResourceGroup group = new ResourceGroup();
    group.setResources(Lists.transform(map, Converters.forResource()));
    return group;
  }
  
  /**
   * Returns resource group items.
   */
  private List<ResourceGroup> getItems(List<Map<String, Object>> map) {
    return Lists.transform(map, Converters.forResourceGroup());
  }
}
