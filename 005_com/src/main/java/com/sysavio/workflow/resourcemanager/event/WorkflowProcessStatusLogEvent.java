/*
 * Holds one status snapshot of a workflow process step as an event. The constructor records the
 * jBPM token, node, task instance, resource group, resource, start and end times, and the
 * operational and admin statuses. The getters return these as stored, except that the node is
 * lifted to its enclosing super-state. toString renders everything on one line.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class WorkflowProcessStatusLogEvent extends WorkflowEvent {
    private boolean queued = false;
    private Token token = null;
    private Node node = null;
    private TaskInstance taskInstance = null;
    private ResourceGroup resourceGroup = null;
    private Resource resource = null;
    private Date startTime = null;
    private Date endTime = null;
    private ProcessStatus operationalStatus = null;
    private ProcessStatus adminStatus = null;

    public WorkflowProcessStatusLogEvent(boolean queued, Token token, Node node, TaskInstance taskInstance,
            ResourceGroup resourceGroup, Resource resource, Date startTime, Date endTime, ProcessStatus operationalStatus, ProcessStatus adminStatus) {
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
    
    public ProcessStatus getAdminStatus() {
        return adminStatus;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Only one level is lifted: a node inside super-state S returns S, even if S is itself nested.
     * The stored node must not be null, since getSuperState is called on it.
     */
    public Node getNode() {
        if (node.getSuperState() != null) {
            return node.getSuperState();
        }
        else {
            return node;
        }
    }

    public TaskInstance getTaskInstance() {
        return taskInstance;
    }

    public ProcessStatus getOperationalStatus() {
        return operationalStatus;
    }

    public boolean isQueued() {
        return queued;
    }

    public Resource getResource() {
        return resource;
    }
    
    public ResourceGroup getResourceGroup() {
    	return resourceGroup;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Token getToken() {
        return token;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The output is the class name, then " : [", then space-separated label:value pairs,
        // closed by "]".
        sb.append(getClass().getName()).append(" : ").append("[");
        // Token, node, group, resource and both statuses are dereferenced for ids or enum names,
        // so they must be set; the task instance and the dates print as null when absent.
        sb.append("token:").append(getToken().getId()).append(" ");
        // This goes through getNode, so the printed id is the super-state's when there is one.
        sb.append("node:").append(getNode().getId()).append(" ");
        sb.append("taskInstance:").append(getTaskInstance()).append(" ");
        sb.append("resourcegroup:").append(getResourceGroup().getId()).append(" ");
        sb.append("resource:").append(getResource().getId()).append(" ");
        sb.append("startTime:").append(getStartTime()).append(" ");
        sb.append("endTime:").append(getEndTime()).append(" ");
        sb.append("operationalStatus:").append(getOperationalStatus().name()).append(" ");
        sb.append("adminStatus:").append(getAdminStatus().name()).append("]");
        return sb.toString();
    }
}
