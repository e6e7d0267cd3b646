/*
 * Runs module synchronization through the injected IModuleSynchronizer when the JBoss service
 * starts.
 */
package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.service.IModuleSynchronizer;
import com.sysavio.neptune.authorization.service.internal.IJBossModuleSynchronizer;

import javax.ejb.EJB;

import org.jboss.ejb3.annotation.Service;

@Service
public class JBossModuleSynchronizer implements IJBossModuleSynchronizer {

	@EJB
	IModuleSynchronizer moduleSynchronizer;
	
	/**
	 * Called by the container when the service starts; synchronize() can also be called again
	 * later.
	 */
	public void start() throws Exception {
		synchronize();		
	}

	public void synchronize() {
		moduleSynchronizer.synchronize();
	} 
}
