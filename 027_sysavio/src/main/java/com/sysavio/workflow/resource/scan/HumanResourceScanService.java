/*
 * Runs the human resource check as a periodic single-thread service, handing each pass to the
 * human resource sanity service. That service checks every user resource against the users who
 * hold user task permissions. It is looked up from the default service registry on first use,
 * unless one was set through the setter beforehand.
 */
package com.sysavio.workflow.resource.scan;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.SingleThreadPeriodicService;
import com.sysavio.workflow.resource.sanity.IHumanResourceSanityService;

import org.apache.log4j.Logger;

/**
 * Human resource scanning service
 */
public class HumanResourceScanService extends SingleThreadPeriodicService {
	private static final Logger LOGGER = Logger.getLogger(HumanResourceScanService.class);

	private IHumanResourceSanityService humanResourceSanityService;

	@Override
	public String getServiceName() {
		return HumanResourceScanService.class.getName();
	}

	protected void execute() {
		LOGGER.debug("scanning all human resources");
		getHumanResourceSanityService().checkAllHumanResources();
	}

	public String getThreadName() {
		return "human-resource-scanner";
	}

	protected void init() {}

	protected void destroy() {}

	/**
	 * The registry result is kept in the field only once it is non-null, so a lookup that yields
	 * null is tried again on the next pass.
	 */
	private IHumanResourceSanityService getHumanResourceSanityService() {
		if (humanResourceSanityService == null) {
			humanResourceSanityService = ServiceRegistry.getDefault().lookup(IHumanResourceSanityService.class);
		}
		return humanResourceSanityService;
	}

	protected void setHumanResourceSanityService(IHumanResourceSanityService humanResourceSanityService) {
		this.humanResourceSanityService = humanResourceSanityService;
	}

}
