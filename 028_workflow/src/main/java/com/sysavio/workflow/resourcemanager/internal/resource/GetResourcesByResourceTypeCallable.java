/*
 * Fetches every resource of one resource type as a ResourceServiceCallable. The type id given to
 * the superclass also serves as the query key.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.List;

public class GetResourcesByResourceTypeCallable extends ResourceServiceCallable<List<Resource>>{
	private static final long serialVersionUID = 3252066695001187928L;

	public GetResourcesByResourceTypeCallable(long resourceTypeId) {
		super(resourceTypeId);
	}
	
	@Override
	protected List<Resource> performServiceTask() throws Exception {
		// The id is read back through getResourceTypeId, so no field of its own is needed.
		return getService().getResourcesByResourceType(getResourceTypeId());
	}
}
