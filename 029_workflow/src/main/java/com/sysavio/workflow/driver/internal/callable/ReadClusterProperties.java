/*
 * Master-side callable that returns the process manager service's properties. If that service is
 * not registered, it returns an empty Properties instead of null.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedMasterCallable;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IProcessManagerService;

import java.util.Properties;

public class ReadClusterProperties implements DistributedMasterCallable<Properties>{

	private static final long serialVersionUID = -556249338349173046L;

	@Override
	public Properties call() {
		IProcessManagerService service = ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
		if(service == null) { 
			return new Properties();
		}
		return service.getProperties();
	} 
	
}
