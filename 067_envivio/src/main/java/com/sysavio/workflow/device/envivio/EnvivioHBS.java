/*
 * Heartbeat check for an Envivio resource: the strategy returns itself as the command, and run
 * probes the resource's heartbeat connection string. The REST probe is tried first, and the SOAP
 * probe only when REST throws. A true result fires a success event; anything else fires a failure
 * event built around the same resource.
 */
package com.sysavio.workflow.device.envivio;

import com.sysavio.workflow.device.envivio.client.EnvivioRestClient;
import com.sysavio.workflow.device.envivio.client.EnvivioSoapClient;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import org.apache.log4j.Logger;

/**
 * Heartbeat strategy for Envivio: checks the REST endpoint and falls back to
 * the SOAP endpoint.
 */
public class EnvivioHBS extends AbstractHeartBeatStrategy implements Runnable {
	private static final Logger logger = Logger.getLogger(EnvivioHBS.class);

	
	@Override
	protected Runnable getHeartBeatCommand() {
		// Returning this makes the run method below the heartbeat task.
		return this;
	}

	@Override
	public void run() {
		Resource hbResource = getResource();
		String connectionString = hbResource.getConnectionString();
		String hearbeatString = hbResource.getHeartbeatConnectionString();
		String name = hbResource.getName();

		// Only a true from one probe counts as alive; false, or exceptions from both probes, fire
		// the failure event.
		if (getContent(connectionString, hearbeatString)) {
			logger.debug("EnvivioHBS.run... HB for " + name + " is Successful");
			 
			fireHeartBeatSuccessEvent(createEvent("HB for " + name + "is Successful"));
		} else {
			logger.debug("EnvivioHBS.run...   " + name + " not available");
			fireHeartBeatFailureEvent(createEvent("EnvivioHBS not available"));
		}
	}

	private ResourceHeartBeatEvent createEvent(String msg) {
		ResourceHeartBeatEvent event = new ResourceHeartBeatEvent(this,
				getResource(), msg);  
		return event;
	}

	private boolean getContent(String connectionString, String hearbeatString) {
		try {
			// A false REST result is returned directly; SOAP is tried only when the REST call
			// throws.
			return EnvivioRestClient.checkAlive(hearbeatString);
		} catch (Exception e) {
			logger.warn("Rest Heartbeat failed", e);
			try {
				return EnvivioSoapClient.checkAlive(hearbeatString);
			} catch (Exception e1) {
				logger.warn("Soap Heartbeat failed", e1);
				return false;
			}
		}
	} 	
}
