/*
 * Mutable bean for one user task. It holds two identifiers, a start date, the template, the group
 * and provider and title ids, each returned exactly as set, starting null.
 */
package com.sysavio.workflow.api.model.process;

import java.util.Date;

/**
 * A user task of a process.
 */
public class Task {

  /**
   * id and taskId are two separate identifiers stored side by side; neither is derived from the
   * other.
   */
  private String id;
  private String name;
  /**
   * A mutable Date shared between the setter and the getter, so a caller that changes it changes
   * this task.
   */
  private Date start;
  private String taskId;
  private String template;
  private String group;
  private String providerId;
  private String titleId;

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

  public Date getStart() {
    return start;
  }

  public void setStart(Date start) {
    this.start = start;
  }

  public String getTaskId() {
    return taskId;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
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
