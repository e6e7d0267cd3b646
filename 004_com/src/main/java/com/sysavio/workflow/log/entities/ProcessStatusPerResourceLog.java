/*
 * jBPM ProcessLog subtype that records one status interval of a process token at a graph node.
 * Each interval is tied to a task instance, a resource group and a resource, with start and end
 * times and an operational and an admin status. Values are set only through the full constructor
 * and are read through getters. Subclasses may also read the protected fields directly, as the
 * queued variant does through the getters.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.ProcessLog;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * This class records the status of a process bound to a node.
 */
public class ProcessStatusPerResourceLog extends ProcessLog
{
  private static final long serialVersionUID = 1L;

  /**
   * No setters exist for these fields, so after construction they change only if a subclass writes
   * them directly.
   */
  protected Node node;
  protected TaskInstance taskInstance;
  protected ResourceGroup resourceGroup;
  protected Resource resource;
  protected Date startTime;
  protected Date endTime;
  protected ProcessStatus operationalStatus;
  protected ProcessStatus adminStatus;
  
  public ProcessStatusPerResourceLog()
  {
  }
  
  public ProcessStatusPerResourceLog( Token token, 
                                      Node node, 
                                      TaskInstance taskInstance, 
                                      ResourceGroup resourceGroup, 
                                      Resource resource,
                                      Date startTime, 
                                      Date endTime,
                                      ProcessStatus operationalStatus,
                                      ProcessStatus adminStatus )
  {
    // The token field is inherited from ProcessLog, so it is assigned here instead of being
    // declared in this class.
    super();
    this.token = token;
    this.node = node;
    this.taskInstance = taskInstance;
    this.resourceGroup = resourceGroup;
    this.resource = resource;
    this.startTime = startTime;
    this.endTime = endTime;
    this.operationalStatus = operationalStatus;
    this.adminStatus = adminStatus;
  }

  /**
   * Exposes the serialization version constant through a static accessor.
   */
  public static long getSerialVersionUID()
  {
    return serialVersionUID;
  }

  public ProcessStatus getAdminStatus()
  {
    return adminStatus;
  }

  public Date getEndTime()
  {
    return endTime;
  }

  public Node getNode()
  {
    return node;
  }

  public ProcessStatus getOperationalStatus()
  {
    return operationalStatus;
  }

  public Resource getResource()
  {
    return resource;
  }

  public ResourceGroup getResourceGroup()
  {
    return resourceGroup;
  }

  public Date getStartTime()
  {
    return startTime;
  }

  public TaskInstance getTaskInstance()
  {
    return taskInstance;
  }

  @Override
  public String toString()
  {
    // The token, node, resource group and resource are all dereferenced for their ids, and both
    // statuses for their names. Any of them being null throws NullPointerException. The task
    // instance and dates go through their own toString.
    return "Status Entry: [" +
                  "token:" + getToken().getId() +
                  " node:" + getNode().getId() + 
                  " taskInstance:" + getTaskInstance() +
                  " resourcegroup:" + getResourceGroup().getId() +
                  " resource:" + getResource().getId() +
                  " startTime:" + getStartTime() +
                  " endTime:" + getEndTime() +
                  " operationalStatus:" + getOperationalStatus().name() +
                  " adminStatus:" + getAdminStatus().name() +
                  "]";
  }
  
}
