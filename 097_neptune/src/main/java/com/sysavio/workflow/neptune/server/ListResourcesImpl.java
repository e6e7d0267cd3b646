/*
 * Serves a remote call that turns every workflow resource known to the resource manager into a
 * client Resource with its id, name, operational state and an in-use flag. The class gives the
 * remote-service framework its relative path and implementation class. It checks Home/Dashboard
 * authorization before reading anything.
 */
package com.sysavio.workflow.neptune.server;

import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;
import com.sysavio.neptune.widgettoolkit.client.security.InsufficientRolesException;
import com.sysavio.neptune.widgettoolkit.server.remote.NeptuneRemoteService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.neptune.client.IListResources;
import com.sysavio.workflow.neptune.client.Resource;
import com.sysavio.workflow.resourcemanager.ResourceManagement;

import java.util.ArrayList;
import java.util.List;

public class ListResourcesImpl implements IListResources, NeptuneRemoteService {

	private IAuthorizationService authService = 
			InjectionUtil.injectInstance("cms/AuthorizationService/local", IAuthorizationService.class);
	
	@Override
	public String getRelativePath() {
		return "service/watchpoint/IListResources";
	}

	@Override
	public Class<?> getServiceImplementation() {
		return this.getClass();
	}
	
	private void verifyAuthority() throws InsufficientRolesException {
		if (!authService.isAuthorized("Home", "Dashboard")) {
			throw new InsufficientRolesException();
		}		
	}


	@Override
	public List<Resource> getResources() throws NeptuneException {
	
		verifyAuthority();
		
		List<Resource> resources = new ArrayList<Resource>();
		
		ResourceManagement resMgr = 
			ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		
		List<com.sysavio.workflow.resourcemanager.entities.Resource> workflowResources = resMgr.getAllResources();
		for (com.sysavio.workflow.resourcemanager.entities.Resource wr: workflowResources) {
			Resource r = new Resource(wr.getId(), wr.getName());
			// The client state is matched by enum constant name, so each server operational state
			// needs a Resource.State constant of the same name, or valueOf throws
			// IllegalArgumentException.
			r.setState(Resource.State.valueOf(wr.getOperationalState().name()));
			// A resource is in use when at least one user holds it: a user count of 2 gives true
			// and 0 gives false.
			r.setCurrentlyUsed(wr.getUserCount() > 0);
			resources.add(r);
		}
		
		return resources;
	}

}
