/*
 * Mutable bean that holds one activity's fields as plain strings plus a usage start date. Every
 * field starts null, and each getter returns exactly what its setter stored, with no validation or
 * conversion. Empty and missing values therefore reach the caller unchanged.
 */
package com.sysavio.workflow.api.model.process;

import java.util.Date;

/**
 * An activity of a process: the node it is at and the resource it uses.
 */
public class Activity {

  private String id;
  private String current;
  /**
   * Kept as a free string, so nothing here ties it to a range or a fixed set of values.
   */
  private String priority;
  private String status;
  private String adminStatus;
  private String template;
  /**
   * java.util.Date is mutable, and the setter stores and the getter returns the same object, so a
   * caller that changes it also changes this activity.
   */
  private Date usageStartDate;
  /**
   * The resource name here and resourceId below are independent fields; the bean does not keep
   * them consistent.
   */
  private String resource;
  private String resourceId;
  private String progress;
  /**
   * providerId and titleId are stored as given, with no lookup or format check.
   */
  private String providerId;
  private String titleId;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getCurrent() {
    return current;
  }

  public void setCurrent(String current) {
    this.current = current;
  }

  public String getPriority() {
    return priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getAdminStatus() {
    return adminStatus;
  }

  public void setAdminStatus(String adminStatus) {
    this.adminStatus = adminStatus;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public Date getUsageStartDate() {
    return usageStartDate;
  }

  public void setUsageStartDate(Date usageStartDate) {
    this.usageStartDate = usageStartDate;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public String getResourceId() {
    return resourceId;
  }

  public void setResourceId(String resourceId) {
    this.resourceId = resourceId;
  }

  public String getProgress() {
    return progress;
  }

  public void setProgress(String progress) {
    this.progress = progress;
  }

  public String getProviderId() {
    return providerId;
  }

  public void setProviderId(String providerId) {
    this.providerId = providerId;
  }

  public String getTitleId() {
    return titleId;
  }

  public void setTitleId(String titleId) {
    this.titleId = titleId;
  }

}
