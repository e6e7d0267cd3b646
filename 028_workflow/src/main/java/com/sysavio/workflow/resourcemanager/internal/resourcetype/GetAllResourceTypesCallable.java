package com.sysavio.workflow.resourcemanager.internal.resourcetype;

import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.List;

/**
* Gets all resource types available on the local node.
*/
public class GetAllResourceTypesCallable
	extends ResourceTypeServiceCallable<List<ResourceType>> {


	private static final long serialVersionUID = 141122529509339192L;

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.resourcemanager.internal.resourcetype.ResourceTypeServiceCallable#performTask()
	 */
	@Override
	protected List<ResourceType> performTask() throws Exception {
		// getService() resolves "LocalResourceTypeService" on the node running this task, so each
		// node contributes only its own available types.
		return getService().getAllResourceTypes();
	}

}
