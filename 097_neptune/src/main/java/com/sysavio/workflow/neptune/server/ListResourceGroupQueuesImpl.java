/*
 * Serves a remote call that lists every visible resource group as a client Queue carrying its id,
 * name and the number of items waiting in its queue. The class gives the remote-service framework
 * its relative path and its own class. Each list request first passes the Home/Dashboard
 * authorization check, and only then is the resource manager looked up in the default service
 * registry.
 */
package com.sysavio.workflow.neptune.server;

import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;
import com.sysavio.neptune.widgettoolkit.client.security.InsufficientRolesException;
import com.sysavio.neptune.widgettoolkit.server.remote.NeptuneRemoteService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.neptune.client.IListResourceGroupQueues;
import com.sysavio.workflow.neptune.client.Queue;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueue;

import java.util.ArrayList;
import java.util.List;

public class ListResourceGroupQueuesImpl implements IListResourceGroupQueues, NeptuneRemoteService {

	private IAuthorizationService authService = 
			InjectionUtil.injectInstance("cms/AuthorizationService/local", IAuthorizationService.class);
	
	@Override
	public String getRelativePath() {
		return "service/watchpoint/IListResourceGroupQueues";
	}

	@Override
	public Class<?> getServiceImplementation() {
		return this.getClass();
	}
	
	/**
	 * Rejects the caller with InsufficientRolesException before any resource data is read, unless
	 * the current user holds Home/Dashboard authorization.
	 */
	private void verifyAuthority() throws InsufficientRolesException {
		if (!authService.isAuthorized("Home", "Dashboard")) {
			throw new InsufficientRolesException();
		}		
	}

	@Override
	public List<Queue> getResourceGroupQueues() throws NeptuneException {

		verifyAuthority();
		
		List<Queue> queues = new ArrayList<Queue>();
		
		ResourceManagement resMgr = 
			ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		
		// Groups whose isVisible is false are skipped, so the list may be shorter than the number
		// of groups, or empty.
		for (ResourceGroup rg: resMgr.getAllResourceGroups()) {
			if (rg.isVisible()) {
				Queue q = new Queue();
				q.setId(rg.getId());
				q.setName(rg.getName());
				ResourceGroupQueue wq = rg.getQueue();
				// A group with no queue object is reported with zero items instead of failing on a
				// null queue.
				q.setNumItemsInQueue(wq != null ? wq.size() : 0);
				queues.add(q);
			}
		}
		
		return queues;
			
	}

}
