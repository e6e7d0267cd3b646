/*
 * Keeps one timing sample per request id as an MBean on the platform MBean server, named by a
 * fixed prefix plus the id. addRequest looks the sample up through a JMX proxy, or creates and
 * registers a new one on first use, then adds the time to it. Registering also has the
 * MetricProcessor track the MBean's EWMA attribute.
 */
package com.sysavio.workflow.web.metrics;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.monitor.core.ISample;
import com.sysavio.workflow.monitor.internal.JMXMetric;
import com.sysavio.workflow.monitor.internal.MetricProcessor;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class Requests{
	private static final String MBEAN_PREFIX="com.sysavio.watchpoint:type=Page,name=";
	public static void addRequest(String requestId, long time) throws Exception {
		ISample s=lookup(requestId);
		if(s==null){
			s=new com.sysavio.workflow.monitor.core.MetricSample(requestId);
			try{
				register(s, requestId);
			} catch (InstanceAlreadyExistsException e) {
				// Another caller registered this name after our lookup, so the one already
				// registered is fetched and used.
				s=lookup(requestId);
			}
		}
		s.add(time);
	}
	private static ISample lookup(String requestId) throws IOException{
		MBeanServerConnection mbsc = ManagementFactory.getPlatformMBeanServer();
		ObjectName mbeanName;
		ISample mbeanProxy;
		try{
			mbeanName = new ObjectName(MBEAN_PREFIX + requestId);
			mbeanProxy =JMX.newMBeanProxy(mbsc,mbeanName, ISample.class);
			// Throws if no such MBean is registered yet
			mbsc.getObjectInstance(mbeanName);
			return mbeanProxy;
		} catch (JMException e) {}
		return null;
	}
	private static void register(ISample s, String requestId) throws JMException{
		ObjectName mbeanName=new ObjectName(MBEAN_PREFIX + requestId);
		ManagementFactory.getPlatformMBeanServer().registerMBean(s,mbeanName);
		MetricProcessor proc=ServiceRegistry.getDefault().lookup(MetricProcessor.class);
		proc.addMetricName(JMXMetric.fromObjectName(mbeanName, "EWMA"));
	}
}
