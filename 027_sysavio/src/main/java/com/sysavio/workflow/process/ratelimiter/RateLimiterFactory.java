/*
 * Builds and hands out the single shared IRateLimiter for the process. Either start() or create()
 * triggers a synchronized one-time setup. That setup loads a plugin-supplied limiter, or falls
 * back to SimpleRateLimiterImpl, then pushes the default thresholds. Last, it gives the limiter a
 * context map holding the active work order monitor and an operating system info bean. stop() only
 * closes that OS info bean, so later create() calls still return the configured limiter.
 */
package com.sysavio.workflow.process.ratelimiter;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.internal.ServiceLookup;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RateLimiterFactory implements IRateLimiterFactory, Service {
	private final static Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(RateLimiterFactory.class));
	public static final int DEFAULT_ACTIVE_WO_THRESHOLD = 256;
	public static final int DEFAULT_ACTIVE_WO_RATIO_THRESHOLD = 70;
	public static final int DEFAULT_CPU_LOAD_THRESHOLD = 95;
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance() as the
	 * only way to obtain it.
	 */
	private static IRateLimiterFactory instance = new RateLimiterFactory();
	private volatile IRateLimiter rateLimiter;
	/**
	 * Set as the last step of setup, so an unsynchronized create() that sees true gets a limiter
	 * whose thresholds and context are already in place.
	 */
	private volatile boolean initialized;
	private IActiveWorkOrderMonitor activeWorkOrderMonitor;
	private static final String SERVICE_NAME = "RateLimiter Factory";
	private IOperatingSystemInfo osInfoBean;

	private RateLimiterFactory() {
	}
	
	public static IRateLimiterFactory getInstance()
	{
		return instance;
	}

	@Override
	public void start() {
		// This checks the limiter field rather than the flag; either way the setup method
		// re-checks the flag under its lock.
		if (rateLimiter == null) {
			initRateLimiterPlugin();
		}
	}

	@Override
	public void stop() {
		if (osInfoBean != null) {
			osInfoBean.close();
		}
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	public IRateLimiter create() {
		if (!initialized) {
			initRateLimiterPlugin();
		}
		return rateLimiter;
	}

	/**
	 * The lock plus the re-check of the flag mean concurrent callers run the setup only once; the
	 * rest block, then return early.
	 */
	private synchronized void initRateLimiterPlugin() {
		if (initialized) {
			return;
		}
		rateLimiter = loadRateLimiterPlugin();

		// This must follow the assignment above, because updateThresHolds writes straight into the
		// limiter field.
		updateThresHolds(DEFAULT_ACTIVE_WO_THRESHOLD, DEFAULT_ACTIVE_WO_RATIO_THRESHOLD, DEFAULT_CPU_LOAD_THRESHOLD);
		Map<Class<?>, Object> context = new HashMap<Class<?>, Object>();
		context.put(IActiveWorkOrderMonitor.class, getActiveWOMonitor());
		osInfoBean = loadOSInfoPlugin();
		context.put(IOperatingSystemInfo.class, osInfoBean);
		rateLimiter.setContext(context);
		initialized = true;
	}

	private IRateLimiter loadRateLimiterPlugin() {
		Object o = null;
		try {
			o = new RateLimiterProviderLoader().createRatelimterPlugin();
		} catch (Exception e) {
			LOGGER.info("Failed to load customized Ratelimiter Plugin from plugin folder:", e);
		}
		// This is reached when the loader returns null (no extension, or a failed instantiation)
		// or when it threw.
		if (o == null) {
			o = new SimpleRateLimiterImpl();
			LOGGER.info("Cannot find the customized Ratelimiter Plugin, use the built-in default one:" + o.getClass().getName());
		}
		return (IRateLimiter) o;
	}

	private IOperatingSystemInfo loadOSInfoPlugin() {
		// An optional system property names the OS info class; a blank value or a failed
		// instantiation yields the JMX-based implementation.
		String className = System.getProperty("cms.OperatingSystemInfoBean");
		IOperatingSystemInfo info = (IOperatingSystemInfo) loadClass("IOperatingSystemInfo", className);
		return (info == null) ? new OperatingSystemInfoSunJMXImpl() : info;
	}

	private Object loadClass(String interfaceName, String className) {
		Object o = null;
		// Returns null when the name is blank; any failure to load or instantiate is logged and
		// also yields null.
		if (StringUtils.isNotBlank(className)) {
			try {
				Class<?> clazz = Class.forName(className);
				return clazz.newInstance();
			} catch (Exception e) {
				String errMsg = "Failed to instantiate the " + interfaceName + " Implementation: " + className;
				LOGGER.error(errMsg, e);
			}
		}
		return o;
	}

	private IActiveWorkOrderMonitor getActiveWOMonitor() {
		// A monitor injected through the setter before setup is kept; otherwise it is looked up
		// once and cached.
		if (activeWorkOrderMonitor == null) {
			activeWorkOrderMonitor = ServiceLookup.lookupActiveWOMonitor();
		}
		return activeWorkOrderMonitor;
	}

	public void setActiveWorkOrderMonitor(IActiveWorkOrderMonitor activeWorkOrderMonitor) {
		this.activeWorkOrderMonitor = activeWorkOrderMonitor;
	}

	/**
	 * The default call passes 256, 70 (widened to 70.0 by the double parameter) and 95 under three
	 * string keys, which the limiter reads by name.
	 */
	public void updateThresHolds(Integer concurrency, double concurrencyRatio, Integer cpuLoad) {
		Map<String, Object> thresholds = new HashMap<String, Object>();
		thresholds.put("ratelimiter.WOConcurrency.threshold", concurrency);
		thresholds.put("ratelimiter.WOConcurrency.ratio.threshold", concurrencyRatio);
		thresholds.put("rateLimiter.cpuload.threshold", cpuLoad);
		rateLimiter.setThresholds(thresholds);
	}

}
