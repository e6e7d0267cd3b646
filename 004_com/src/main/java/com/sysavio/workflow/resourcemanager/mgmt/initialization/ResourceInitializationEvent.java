/*
 * Event describing the outcome of one resource initialization attempt. It carries the resource,
 * plus an optional message and cause. MessageSendingIS builds it with the strategy as the source.
 * On success it passes a null message and error; on failure it passes its error text and any
 * exception caught while sending.
 */
package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;

public class ResourceInitializationEvent extends WorkflowEvent {
  
  private Resource parentResource;
  private String message;
  private Throwable error;
  
  public ResourceInitializationEvent() {
    super();
  }
  
  public ResourceInitializationEvent(Object eventSource) {
    super(eventSource);
  }
  
  public ResourceInitializationEvent(Object eventSource, 
                                     Resource parent) {
    this(eventSource);
    this.parentResource = parent;
  }
  
  public ResourceInitializationEvent(Object eventSource, 
                                     Resource parent,
                                     String message) {
    this(eventSource, parent);
    this.message = message;
  }
  
  /**
   * Each constructor delegates to the one with one fewer argument, so any field not passed stays
   * null; this form sets all three fields.
   */
  public ResourceInitializationEvent(Object eventSource, 
                                     Resource parent,
                                     String message, 
                                     Throwable error) {
    this(eventSource, parent, message);
    this.error = error;
  }
  
  public String getMessage() {
    return message;
  }
  
  public Resource getParentResource() {
    return parentResource;
  }
  
  public Throwable getError() {
    return error;
  }

}
