/*
 * Event carrying one status interval of a token at a graph node. The interval includes the task
 * instance, resource group, resource, start and end times, and an operational and an admin status.
 * A queued flag separates queued intervals from other status intervals. The single constructor
 * fixes all values and there are no setters. The getters return the stored values, except getNode,
 * which reports the enclosing super-state when there is one; toString uses that same node.
 */
package com.sysavio.workflow.log.events;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * This class records the status of a process bound to a node.
 */
public class WorkflowProcessStatusLogEvent extends WorkflowLogEvent
{
  /**
   * Set only by the constructor; isQueued is the only way to read it.
   */
  private boolean queued;
  
  private Token token;
  private Node node;
  private TaskInstance taskInstance;
  private ResourceGroup resourceGroup;
  private Resource resource;
  private Date startTime;
  private Date endTime;
  private ProcessStatus operationalStatus;
  private ProcessStatus adminStatus;
  
  public WorkflowProcessStatusLogEvent( boolean queued,
                                        Token token, 
                                        Node node, 
                                        TaskInstance taskInstance, 
                                        ResourceGroup resourceGroup, 
                                        Resource resource,
                                        Date startTime, 
                                        Date endTime,
                                        ProcessStatus operationalStatus,
                                        ProcessStatus adminStatus )
  {
    super();
    this.queued = queued;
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

  public ProcessStatus getAdminStatus()
  {
    return adminStatus;
  }

  public Date getEndTime()
  {
    return endTime;
  }

  /**
   * Climbs one level only. For a node inside super-state S, which itself lies inside super-state
   * T, the result is S. The stored node must be non-null, since it is dereferenced before any
   * check.
   */
  public Node getNode()
  {
    if(node.getSuperState() != null)
    {
      return node.getSuperState();
    }
    else
    {
      return node;
    }
  }

  public TaskInstance getTaskInstance()
  {
    return taskInstance;
  }

  public ProcessStatus getOperationalStatus()
  {
    return operationalStatus;
  }

  public boolean isQueued()
  {
    return queued;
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

  public Token getToken()
  {
    return token;
  }
  
  public String toString()
  {
    // Starts with the runtime class name. It prints ids for the token, the node from getNode
    // (possibly its super-state), the resource group and the resource, so all of these and both
    // statuses must be non-null.
    return this.getClass().getName() + " : [" +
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
