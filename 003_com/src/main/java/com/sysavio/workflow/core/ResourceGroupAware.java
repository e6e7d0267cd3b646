/*
 * Lets an object expose and accept the id of its resource group.
 */
package com.sysavio.workflow.core;

public interface ResourceGroupAware
{
    Long getResourceGroupID();
    void setResourceGroupID(Long resourceGroupID);
}
