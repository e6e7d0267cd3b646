/*
 * Packages a query for resources by system id as a ResourceServiceCallable. The system id is kept
 * at construction and given to getResourcesBySystemId when the task runs.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.List;

public class GetResourcesBySystemIdCallable extends ResourceServiceCallable<List<Resource>>{
	private static final long serialVersionUID = 3252066695001187928L;
	private String systemId;

	public GetResourcesBySystemIdCallable(Long resourceTypeId, String systemId) {
		super(resourceTypeId);
		this.systemId = systemId;
	}
	
	@Override
	protected List<Resource> performServiceTask() throws Exception {
		// The stored system id is passed to the service without any check.
		return getService().getResourcesBySystemId(systemId);
	}
}
