/*
 * Turns a JMX ObjectName and an attribute into a metric with no value, taking the type from the
 * "type" key and the domain from the "name" key, or from the type when "name" is absent.
 */
package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.monitor.Metrics;
import com.sysavio.workflow.monitor.core.Metric;

import javax.management.ObjectName;

/**
 * Builds metrics from JMX object names.
 *
 */
public class JMXMetric {

	public static Metric fromObjectName(ObjectName on, String attribute) {
		String type = getType(on);
		String domain = getDomain(on);
		return Metrics.newMetric(attribute, type, domain, null);
	}
	
	private static String getType(ObjectName on) {
		return on.getKeyProperty("type");
	}

	private static String getDomain(ObjectName on) {
		String domain = on.getKeyProperty("name");
		if(domain != null)
			return domain;
		return getType(on);
	}
	
}
