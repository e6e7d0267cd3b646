/*
 * Asks the service whether one resource group was acquired externally, as a
 * ResourceGroupServiceCallable. The group id is stored and passed to the service when the task
 * runs.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

public class IsExternallyAcquiredResourceGroupCallable
extends ResourceGroupServiceCallable<Boolean> {
	private static final long serialVersionUID = 1980332234468316292L;
	private long resourceGroupId;
	
	public IsExternallyAcquiredResourceGroupCallable(Long resourceTypeId, long resourceGroupId){
		super(resourceTypeId);
		this.resourceGroupId = resourceGroupId;
	}

	@Override
	protected Boolean performServiceTask() throws Exception {
		// The service's boolean result is autoboxed to the Boolean result type.
		return getService().isExternallyAcquiredResourceGroup(resourceGroupId);
	}
}
