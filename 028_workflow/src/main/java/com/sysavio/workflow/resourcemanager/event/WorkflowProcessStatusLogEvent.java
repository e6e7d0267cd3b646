package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.LogLevel;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Workflow process status event. Used to log process status at given node with 
 * resource and resource group info (if available).
 */
public class WorkflowProcessStatusLogEvent extends WorkflowEvent {
    
    private static final long serialVersionUID = 5322475175643566347L;
    
    private Node node;
    private Date startTime;
    private Date endTime;
    private Resource resource;
    private ResourceGroup resourceGroup;
    private ProcessStatus operationalStatus;
    private ProcessStatus adminStatus;
    private Token token;
    private boolean queued;

    /**
     * Creates a new event from input data.
     * @param queued True if event is queued.
     * @param token Target token.
     * @param group Resource group.
     * @param resource Resource.
     * @param startTime Event start time.
     * @param endTime Event end time.
     */
    public WorkflowProcessStatusLogEvent(boolean queued, Token token, ResourceGroup group, 
            Resource resource, Date startTime, Date endTime) 
    {
        this.queued = queued;
        this.token = token;
        // The token must be a CustomToken, or this cast throws ClassCastException. The node and
        // both statuses are read once here. If the token later moves to another node or gets
        // another status, this event keeps the values it had at construction.
        this.node = CustomToken.class.cast(token).getCurrentNode();
        this.resourceGroup = group;
        this.resource = resource;
        this.startTime = startTime;
        this.endTime = endTime;
        // Operational status is the token's current status. Admin status is the status that has
        // been requested for it.
        this.operationalStatus = CustomToken.class.cast(token).getStatus();
        this.adminStatus = CustomToken.class.cast(token).getRequestedStatus();
    }
    
    /**
     * Used to obtain the value of <code>adminStatus</code> field.
     * @return value of <code>adminStatus</code> field
     */
    public ProcessStatus getAdminStatus() {
        return adminStatus;
    }

    /**
     * Used to obtain the value of <code>endTime</code> field.
     * @return value of <code>endTime</code> field
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * Used to obtain the value of <code>node</code> field.
     * @return value of <code>node</code> field
     */
    public Node getNode() {
        return node;
    }

    /**
     * Used to obtain the value of <code>operationalStatus</code> field.
     * @return value of <code>operationalStatus</code> field
     */
    public ProcessStatus getOperationalStatus() {
        return operationalStatus;
    }

    /**
     * Used to obtain the value of <code>queued</code> field.
     * @return value of <code>queued</code> field
     */
    public boolean isQueued() {
        return queued;
    }

    /**
     * Used to obtain the value of <code>resource</code> field.
     * @return value of <code>resource</code> field
     */
    public Resource getResource() {
        return resource;
    }

    /**
     * Used to obtain the value of <code>resourceGroup</code> field.
     * @return value of <code>resourceGroup</code> field
     */
    public ResourceGroup getResourceGroup() {
        return resourceGroup;
    }

    /**
     * Used to obtain the value of <code>startTime</code> field.
     * @return value of <code>startTime</code> field
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Used to obtain the value of <code>token</code> field.
     * @return value of <code>token</code> field
     */
    public Token getToken() {
        return token;
    }
    
    /**
     * Used to obtain if process should be logged.
     * @return True if the process log level is above OFF.
     */
    public boolean isTrace() {
        // This casts the token again, so the same CustomToken rule applies. The process must have
        // a non-null log level. Any level that compares above OFF turns tracing on; OFF itself, or
        // any level ordered before it, turns it off.
        final WorkflowProcess process = CustomToken.class.cast(token).getProcessInstance();
        return process.getLogLevel().compareTo(LogLevel.OFF) > 0;
    }
}
