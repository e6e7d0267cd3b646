/*
 * Finds a custom IRateLimiter through the platform's plugin manager. It takes the first available
 * extension on the provider extension point and reads that extension's "class" parameter. It loads
 * the class through the declaring plugin's class loader and creates an instance with its
 * no-argument constructor. It returns null when the point is missing, has no extensions, or
 * instantiation fails, and the factory then uses its built-in limiter.
 */
package com.sysavio.workflow.process.ratelimiter;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.lifecycle.Platform;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

/**
 * Looks up a custom IRateLimiter declared on the "ratelimiterProvider" extension point of the
 * com.sysavio.workflow.ratelimiter plugin.
 */
public class RateLimiterProviderLoader {
	private  final static Logger logger = new TitleWoContextLogger(Logger.getLogger(RateLimiterProviderLoader.class));
	private  static final String PROVIDER_EXTENSION_POINT = "ratelimiterProvider";
	private  static final String PLUGIN = "com.sysavio.workflow.ratelimiter";

	public IRateLimiter createRatelimterPlugin() {
		PluginManager pm = Platform.getPlatform().getPluginManager();
		ExtensionPoint point = loadPoint(pm);
		if (point == null || point.getAvailableExtensions().isEmpty()) {
			return null;
		}
		IRateLimiter provider = null;
		// Only the first extension in the registry's iteration order is used; any others are
		// ignored.
		Extension extension = point.getAvailableExtensions().iterator().next();
		String className = extension.getParameter("class").valueAsString();
		PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
		try {
			@SuppressWarnings("rawtypes")
			Class clazz = pm.getPluginClassLoader(desc).loadClass(className);
			provider = (IRateLimiter) clazz.newInstance();
			logger.info("Loaded RateLimiter provider from plugin definiton for : " + className);
		} catch (Exception e) {
			logger.error("Failed to load RateLimiter Provider for : " + className, e);
		}
		return provider;
	}

	private ExtensionPoint loadPoint(PluginManager pm) {
		ExtensionPoint point = null;
		try {
			// A lookup failure leaves the point null and is logged only at debug level, so a
			// missing plugin quietly leads to the fallback.
			point = pm.getRegistry().getExtensionPoint(PLUGIN, PROVIDER_EXTENSION_POINT);
		} catch (Exception e) {
			logger.debug("Failed to find customized RateLimiter Plugin definiton: on " + PLUGIN + ",error:" + e.getMessage());
		}

		return point;
	}
}
