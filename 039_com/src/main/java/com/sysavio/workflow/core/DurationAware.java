/*
 * Accessors for a node's duration and task duration, each held as a string.
 */
package com.sysavio.workflow.core;

public interface DurationAware
{
  public abstract String getDuration();

  public abstract void setDuration(String duration);

  public abstract String getTaskDuration();

  public abstract void setTaskDuration(String taskDuration);
}
