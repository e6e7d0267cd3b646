/*
 * Mutable bean for one work order as the API returns it. It holds identity, template, status and
 * error fields plus start, end and error dates. Every field starts null, and each getter returns
 * exactly what its setter stored, with no checks between related fields.
 */
package com.sysavio.workflow.api.model.process;

import java.util.Date;

/**
 * A work order (process) as the workflow REST API lists it.
 */
public class Process {

  private String id;
  /**
   * Stored as an opaque string; the bean neither builds nor validates it.
   */
  private String href;
  private String current;
  private String priority;
  private String status;
  /**
   * Held apart from status; the bean does not compare or reconcile the requested and the actual
   * status.
   */
  private String requestedStatus;
  private String template;
  /**
   * template and templateId are set separately, so one may be null while the other is set.
   */
  private String templateId;
  /**
   * The three error fields are independent: any of them may be null while the others are set, and
   * nothing clears them together.
   */
  private String errorMessage;
  private String errorCategory;
  /**
   * Like startDate and endDate, a mutable Date that is stored and returned as the same object, so
   * changes by a caller show up here.
   */
  private Date errorDate;
  private String providerId;
  private String titleId;
  private Date startDate;
  /**
   * Nothing checks that endDate follows startDate, or that endDate is set only once the process
   * has ended.
   */
  private Date endDate;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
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

  public String getRequestedStatus() {
    return requestedStatus;
  }

  public void setRequestedStatus(String requestedStatus) {
    this.requestedStatus = requestedStatus;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public String getTemplateId() {
    return templateId;
  }

  public void setTemplateId(String templateId) {
    this.templateId = templateId;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorCategory() {
    return errorCategory;
  }

  public void setErrorCategory(String errorCategory) {
    this.errorCategory = errorCategory;
  }

  public Date getErrorDate() {
    return errorDate;
  }

  public void setErrorDate(Date errorDate) {
    this.errorDate = errorDate;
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

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

}
