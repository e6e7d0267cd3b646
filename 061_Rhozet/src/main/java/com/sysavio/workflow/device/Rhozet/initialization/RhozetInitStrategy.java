/*
 * Checks whether the transcoding host named by the resource's "host:port" connection string is
 * idle by asking a RhozetConnection whether it has an active job. The framework runs this object
 * as its own initialization command. An idle host fires a success event; a busy host counts toward
 * the error total. Failure is signalled only once more than three checks have failed.
 */
package com.sysavio.workflow.device.Rhozet.initialization;

import com.sysavio.workflow.device.Rhozet.RhozetConnection;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.AbstractInitializationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.ResourceInitializationEvent;

import org.apache.log4j.Logger;

/**
 * The Start Up Strategy is used to ping the Rhozet .
 * 
 */
public class RhozetInitStrategy extends AbstractInitializationStrategy implements Runnable
{
	private static final Logger logger = Logger.getLogger(RhozetInitStrategy.class);

	/**
	 * Counts failed checks across runs and is never reset, so every failed run after the third
	 * fires a failure event.
	 */
	private int error = 0;

	@Override
	protected Runnable getInitializationCommand()
	{
		return this;
	}

	@Override
	protected long getInitializationRetryDelay()
	{
		return 40L;
	}

	@Override
	public void run()
	{
		String fullyQualifiedName = getResource().getConnectionString();

		if (getContent(fullyQualifiedName))
		{
			fireInitializationSuccessEvent(createEvent("Init for " + getResource().getName() + "is Successful"));
		}
		else
		{
			error++;
			// The fourth failed run is the first to fire the failure event.
			if (error > 3)
				fireInitializationFailureEvent(createEvent("Rhozet not available"));
		}
	}

	private ResourceInitializationEvent createEvent(String msg)
	{
		ResourceInitializationEvent event = new ResourceInitializationEvent(this, getResource(), msg);
		return event;
	}

	private boolean getContent(String name)
	{
		String host = name.substring(0, name.indexOf(":"));
		Integer port = Integer.parseInt(name.substring(name.indexOf(":") + 1));
		RhozetConnection socket = new RhozetConnection(host, port);

		// Am I available or not?
		if (socket.hasActiveJob())
			return false;

		return true;
	}
}
