/*
 * Base class for remote resource tasks that carry a resource type id, which getKey exposes as the
 * task key. If the LocalResourceService also implements IResourceTypeIdAware, performTask sets the
 * id on it for the request and then runs the subclass's performServiceTask. It clears the id in a
 * finally block, so the id is removed after both success and exception.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.resourcemanager.IResourceService;
import com.sysavio.workflow.resourcemanager.internal.IResourceTypeIdAware;
import com.sysavio.workflow.resourcemanager.internal.callable.ResourceManagementCallable;

public abstract class ResourceServiceCallable<V> extends ResourceManagementCallable<V> implements DistributedCallable<V>{
	private static final long serialVersionUID = -9134823319078274388L;
	/**
	 * This is null when the no-argument constructor is used, and getKey then returns null as well.
	 */
	private Long resourceTypeId;

	protected ResourceServiceCallable() {
		super();
	}

	protected ResourceServiceCallable(Long resourceTypeId) {
		super();
		this.resourceTypeId = resourceTypeId;
	}

	@Override
	public Long getKey() {
		return this.getResourceTypeId();
	}

	public Long getResourceTypeId() {
		return resourceTypeId;
	}
	
	@Override
	protected V performTask() throws Exception{
		IResourceTypeIdAware service = null;
		
		if(IResourceTypeIdAware.class.isInstance(this.getService())){
			service = IResourceTypeIdAware.class.cast(this.getService());
		}
		if(service != null) service.setResourceTypeIdForRequest(this.getResourceTypeId());
		try{
			return this.performServiceTask();
		}finally{
			if(service != null) service.removeResourceTypeIdForRequest();
		}
		
	}
	
	protected abstract V performServiceTask() throws Exception;
	protected IResourceService getService(){
		return (IResourceService)super.getService("LocalResourceService");
	}
}
