/*
 * Log entry for the time a process instance spends queued at a resource. It keeps no state of its
 * own and passes every argument to the status-per-resource log. It only changes how the entry
 * renders as text.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * This class records time that a process instance is queued.
 */
public class ProcessQueuedPerResourceLog extends ProcessStatusPerResourceLog
{

  private static final long serialVersionUID = 1L;

  /**
   * Leaves every field unset, including the inherited token.
   */
  public ProcessQueuedPerResourceLog()
  {
  }
 
  public ProcessQueuedPerResourceLog( Token token, 
                                      Node node, 
                                      TaskInstance taskInstance, 
                                      ResourceGroup resourceGroup, 
                                      Resource resource, 
                                      Date startTime, 
                                      Date endTime,
                                      ProcessStatus operationalStatus,
                                      ProcessStatus adminStatus )
  {
    super( token, node, taskInstance, resourceGroup, resource, startTime, endTime, operationalStatus, adminStatus );
  }

  @Override
  public String toString()
  {
    // Unlike the parent, the resource group and resource are printed through their own toString
    // rather than getId, so null values show as "null" here. The token, node and both statuses are
    // dereferenced and must be non-null.
    return "Queued Entry: [" +
    			 "token:" + getToken().getId() +
    			 " node:" + getNode().getId() + 
    			 " taskInstance:" + getTaskInstance() +
    			 " resourcegroup:" + getResourceGroup() +
    			 " resource:" + getResource() +
    			 " startTime:" + getStartTime() +
    			 " endTime:" + getEndTime() +
    			 " operationalStatus:" + getOperationalStatus().name() +
    			 " adminStatus:" + getAdminStatus().name() +
    			 "]";
  }
  
}
