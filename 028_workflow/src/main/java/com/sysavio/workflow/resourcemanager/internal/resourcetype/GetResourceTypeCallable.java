package com.sysavio.workflow.resourcemanager.internal.resourcetype;

import com.sysavio.workflow.resourcemanager.entities.ResourceType;

/**
* Gets the resource type information associated with a specific Id
* 
*/
public class GetResourceTypeCallable
	extends ResourceTypeServiceCallable<ResourceType> {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -6337599279749549215L;

	/**
	 * Constructor.
	 */
	public GetResourceTypeCallable(long resourceTypeId) {
		// The id is stored in the base class, so getKey() returns it and performTask reads it back
		// from there.
		super(Long.valueOf(resourceTypeId));
	}

	@Override
	protected ResourceType performTask() throws Exception {
		return getService().getResourceType(getResourceTypeId());
	}

}
