/*
 * Looks up one resource type by its system id as a callable task: the constructor stores the id,
 * and performTask later passes it to the service returned by getService().
 */
package com.sysavio.workflow.resourcemanager.internal.resourcetype;

import com.sysavio.workflow.resourcemanager.entities.ResourceType;

/**
* Gets a resource type based on the systemId.
*/
public class GetResourceTypeBySystemIdCallable
	extends ResourceTypeServiceCallable<ResourceType> {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -6337599279749549215L;
	
	/**
	 * Set only by the constructor and read only by performTask.
	 */
	private String systemId;

	/**
	 * Constructor.
	 */
	public GetResourceTypeBySystemIdCallable(String systemId) {
		this.systemId = systemId;
	}

	@Override
	protected ResourceType performTask() throws Exception {
		return getService().getResourceTypeBySystemId(systemId);
	}

}
