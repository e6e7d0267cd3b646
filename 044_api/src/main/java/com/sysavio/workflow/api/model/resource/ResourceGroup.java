/*
 * Mutable bean for one resource group. It holds identity, the queue size, three nullable flags and
 * the resources it contains. Each value is returned exactly as set and starts null.
 */
package com.sysavio.workflow.api.model.resource;

import java.util.List;

/**
 * A resource group and the size of its queue.
 */
public class ResourceGroup {

  private String id;
  private String name;
  private String href;
  /**
   * Integer, so an unknown queue size is null rather than zero; unboxing it while it is null
   * throws.
   */
  private Integer queueSize;
  private String resourceType;
  /**
   * The three Boolean flags are nullable and independent; nothing ties visible or allocatable to
   * internallyAcquired.
   */
  private Boolean internallyAcquired;
  private Boolean allocatable;
  private Boolean visible;
  /**
   * Resources here can point back to this group through their own groups list, which makes the
   * object graph cyclic.
   */
  private List<Resource> resources;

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

  public Integer getQueueSize() {
    return queueSize;
  }

  public void setQueueSize(Integer queueSize) {
    this.queueSize = queueSize;
  }

  public String getResourceType() {
    return resourceType;
  }

  public void setResourceType(String resourceType) {
    this.resourceType = resourceType;
  }

  public Boolean getInternallyAcquired() {
    return internallyAcquired;
  }

  public void setInternallyAcquired(Boolean internallyAcquired) {
    this.internallyAcquired = internallyAcquired;
  }

  public Boolean getAllocatable() {
    return allocatable;
  }

  public void setAllocatable(Boolean allocatable) {
    this.allocatable = allocatable;
  }

  public Boolean getVisible() {
    return visible;
  }

  public void setVisible(Boolean visible) {
    this.visible = visible;
  }

  public List<Resource> getResources() {
    return resources;
  }

  public void setResources(List<Resource> resources) {
    this.resources = resources;
  }
}
