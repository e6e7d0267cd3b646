package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.Serializable;
import java.util.List;

/**
 * An intermediate display object describing a resource group, its resource usage and its queued items.
 *
 */
public class ResourceGroupDisplay implements Serializable {

    private static final long serialVersionUID = 5953237988881819889L;
    private String resourceGroupName;
    private String resourceGroupId;
    /**
     * Kept as a string and set by the caller; nothing keeps it in step with the size of
     * queuedItemList.
     */
    private String queueSize;
    private List<ResourceUsageDisplay> resourceUsageList;
    /**
     * Both lists stay null until their setters are called; the group constructor does not fill
     * them.
     */
    private List<QueuedWorkOrderDisplay> queuedItemList;

    public ResourceGroupDisplay() {
    }

    /**
     * Copies only the group's id and name; usage and queue details are set separately.
     */
    public ResourceGroupDisplay( ResourceGroup group ) {
        // An id of 42 becomes "42".
        this.resourceGroupId = Long.toString(group.getId());
        this.resourceGroupName = group.getName();
    }

    /**
     * @return the queuedItemList
     */
    public List<QueuedWorkOrderDisplay> getQueuedItemList() {
        return queuedItemList;
    }

    /**
     * @param queuedItemList the queuedItemList to set
     */
    public void setQueuedItemList( List<QueuedWorkOrderDisplay> queuedItemList ) {
        // Stores the list directly, so later changes to it show through this display.
        this.queuedItemList = queuedItemList;
    }

    /**
     * @return the queueSize
     */
    public String getQueueSize() {
        return queueSize;
    }

    /**
     * @param queueSize the queueSize to set
     */
    public void setQueueSize( String queueSize ) {
        this.queueSize = queueSize;
    }

    /**
     * @return the resourceGroupId
     */
    public String getResourceGroupId() {
        return resourceGroupId;
    }

    /**
     * @param resourceGroupId the resourceGroupId to set
     */
    public void setResourceGroupId( String resourceGroupId ) {
        this.resourceGroupId = resourceGroupId;
    }

    /**
     * @return the resourceGroupName
     */
    public String getResourceGroupName() {
        return resourceGroupName;
    }

    /**
     * @param resourceGroupName the resourceGroupName to set
     */
    public void setResourceGroupName( String resourceGroupName ) {
        this.resourceGroupName = resourceGroupName;
    }

    /**
     * @return the resourceUsageList
     */
    public List<ResourceUsageDisplay> getResourceUsageList() {
        return resourceUsageList;
    }

    /**
     * @param resourceUsageList the resourceUsageList to set
     */
    public void setResourceUsageList( List<ResourceUsageDisplay> resourceUsageList ) {
        this.resourceUsageList = resourceUsageList;
    }
}
