/*
 * Records a time span with an operational and an administrative status as a jBPM ProcessLog, for
 * one token, node and resource group. An entry is built from live objects through the full
 * constructor, or field by field through the no-argument constructor and setters, which is how
 * Deserializer rebuilds it from a file. Only ids are kept for node, group and resource, while the
 * token is held as an object.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.proxy.CustomTokenProxy;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.lang.reflect.Field;
import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.ProcessLog;

public class ProcessStatusPerResourceLog extends ProcessLog {

  private static final long serialVersionUID = 1L;

  protected long nodeId;
  protected long resourceGroupId;
  /**
   * Boxed so that an entry with no resource keeps null here.
   */
  protected Long resourceId;
  protected Date startTime;
  protected Date endTime;
  protected ProcessStatus operationalStatus;
  protected ProcessStatus adminStatus;

  public ProcessStatusPerResourceLog() { }

  public ProcessStatusPerResourceLog(Token token, Node node, ResourceGroup resourceGroup, Resource resource, Date start, Date end, ProcessStatus status, ProcessStatus adminStatus){
    // A CustomTokenProxy is replaced by a bare Token with the same id, so the log keeps no
    // reference to the proxy. Node and resourceGroup must be non-null; resource may be null.
    this.token = token;
    if(token instanceof CustomTokenProxy){
      this.token = this.getToken(token.getId());
    }

    this.nodeId = node.getId();
    this.resourceGroupId = resourceGroup.getId();
    if(resource != null){
      this.resourceId = resource.getId();
    }
    this.startTime = start;
    this.endTime = end;
    this.operationalStatus = status;
    this.adminStatus = adminStatus;
  }

  public ProcessStatus getAdminStatus() {
    return adminStatus;
  }

  public Date getEndTime() {
    return endTime;
  }

  public long getNodeId() {
    return nodeId;
  }

  public ProcessStatus getOperationalStatus() {
    return operationalStatus;
  }

  public Long getResourceId() {
    return resourceId;
  }
  
  public long getResourceGroupId() {
    return resourceGroupId;
  }
  
  public Date getStartTime() {
    return startTime;
  }

  /**
   * Any reflection failure is rethrown as an Error rather than returning a token without its id.
   */
  private Token getToken(long id){
    // builds a bare token and sets its id reflectively
    Token token = new Token();
    try {
      Field field = token.getClass().getDeclaredField("id");
      field.setAccessible(true);
      field.set(token, id);
      return token;
    } catch (Throwable t) {
      throw new Error(t);
    }
  }

  /**
   * Replaces the token with a bare one, so a restored entry's token carries nothing but its id.
   */
  public void setTokenId(long id){
    this.setToken(getToken(id));
  }

  public void setNodeId(long nodeId){
    this.nodeId = nodeId;
  }

  public void setResourceGroupId(long resourceGroupId){
    this.resourceGroupId = resourceGroupId;
  }

  public void setResourceId(Long resourceId){
    this.resourceId = resourceId;
  }

  public void setStartTime(Date startTime){
    this.startTime = startTime;
  }

  public void setEndTime(Date endTime){
    this.endTime = endTime;
  }

  public void setOperationalStatus(ProcessStatus operationalStatus){
    this.operationalStatus = operationalStatus;
  }

  public void setAdminStatus(ProcessStatus adminStatus){
    this.adminStatus = adminStatus;
  }

  /**
   * Both status fields must be set, because name() is called on each of them.
   */
  @Override
  public String toString() {
    return "Status Entry: [" +
        "token:"+(getToken() == null ? "null" : String.valueOf(getToken().getId())) +
        " node:"+nodeId +
        " resourcegroup:"+resourceGroupId +
        " resource:"+resourceId +
        " startTime:"+getStartTime() +
        " endTime:"+getEndTime() +
        " operationalStatus:"+getOperationalStatus().name() +
        " adminStatus:"+getAdminStatus().name() +
        "]";
  }

}
