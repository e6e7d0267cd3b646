/*
 * Marks a per-resource status entry as queued; it adds no state of its own. Deserializer picks
 * this type when a resource log's queued flag is true.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public class ProcessQueuedPerResourceLog extends ProcessStatusPerResourceLog {

  private static final long serialVersionUID = 1L;
  
  public ProcessQueuedPerResourceLog() { }
  
  public ProcessQueuedPerResourceLog(Token token, Node node, ResourceGroup resourceGroup, Resource resource, Date start, Date end, ProcessStatus status, ProcessStatus adminStatus){
    super(token, node, resourceGroup, resource, start, end, status, adminStatus);
  }

  
  /**
   * Same content as the parent's toString, but labelled "Queued Entry" and read through getters.
   * Both status fields must be non-null, since name() is called on them.
   */
  @Override
  public String toString() {
    return "Queued Entry: [" +
        "token:"+(getToken() == null ? "null" : String.valueOf(getToken().getId())) +
        " node:"+getNodeId() +
        " resourcegroup:"+getResourceGroupId() +
        " resource:"+getResourceId() +
        " startTime:"+getStartTime() +
        " endTime:"+getEndTime() +
        " operationalStatus:"+getOperationalStatus().name() +
        " adminStatus:"+getAdminStatus().name() +
        "]";
  }
  
}
