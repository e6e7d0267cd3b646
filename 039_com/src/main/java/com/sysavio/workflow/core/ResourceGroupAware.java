package com.sysavio.workflow.core;

/**
 * Resource group aware.
 */
public interface ResourceGroupAware {

    /**
     * Resource group ID.
     *
     * @return id
     */
    Long getResourceGroupID();

    /**
     * Resource group ID.
     *
     * @param resourceGroupID id
     */
    void setResourceGroupID(Long resourceGroupID);

}
