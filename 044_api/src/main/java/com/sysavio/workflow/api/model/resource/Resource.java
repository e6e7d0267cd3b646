/*
 * Mutable bean for one resource. It holds identity and state strings, numeric settings kept as
 * Integer, a timeout flag and the groups it belongs to. Each field starts null and is returned
 * exactly as set, with no range checks, so a missing count or frequency stays null instead of
 * becoming zero.
 */
package com.sysavio.workflow.api.model.resource;

import java.util.List;

/**
 * A resource (device or human user) as the workflow REST API lists it.
 */
public class Resource {

  private String id;
  private String name;
  private String href;
  /**
   * Integer, not int, so an unset count is null; comparing it or doing arithmetic on it means
   * unboxing, which throws when it is null.
   */
  private Integer userCount;
  /**
   * adminState and state are separate fields, and the bean does not reconcile them.
   */
  private String adminState;
  private String state;
  /**
   * resourceType and functionalType are independent strings; neither is derived from the other.
   */
  private String resourceType;
  private String functionalType;
  /**
   * No lower bound is enforced: zero, negative values and null all pass through.
   */
  private Integer concurrency;
  private String url;
  private String heartbeatUrl;
  /**
   * Stored with no unit or range check, next to heartbeatUrl, which is also unchecked.
   */
  private Integer heartbeatFrequency;
  /**
   * A nullable Boolean, so unset differs from false, and unboxing a null value throws.
   */
  private Boolean ignoreTimeout;
  /**
   * Each group can list resources in turn, so a resource may reach itself through its groups;
   * serializers and equality code must guard against the loop.
   */
  private List<ResourceGroup> groups;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public Integer getUserCount() {
    return userCount;
  }

  public void setUserCount(Integer userCount) {
    this.userCount = userCount;
  }

  public String getAdminState() {
    return adminState;
  }

  public void setAdminState(String adminState) {
    this.adminState = adminState;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getResourceType() {
    return resourceType;
  }

  public void setResourceType(String resourceType) {
    this.resourceType = resourceType;
  }

  public String getFunctionalType() {
    return functionalType;
  }

  public void setFunctionalType(String functionalType) {
    this.functionalType = functionalType;
  }

  public Integer getConcurrency() {
    return concurrency;
  }

  public void setConcurrency(Integer concurrency) {
    this.concurrency = concurrency;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getHeartbeatUrl() {
    return heartbeatUrl;
  }

  public void setHeartbeatUrl(String heartbeatUrl) {
    this.heartbeatUrl = heartbeatUrl;
  }

  public Integer getHeartbeatFrequency() {
    return heartbeatFrequency;
  }

  public void setHeartbeatFrequency(Integer heartbeatFrequency) {
    this.heartbeatFrequency = heartbeatFrequency;
  }

  public Boolean getIgnoreTimeout() {
    return ignoreTimeout;
  }

  public void setIgnoreTimeout(Boolean ignoreTimeout) {
    this.ignoreTimeout = ignoreTimeout;
  }

  public List<ResourceGroup> getGroups() {
    return groups;
  }

  public void setGroups(List<ResourceGroup> groups) {
    this.groups = groups;
  }

}
