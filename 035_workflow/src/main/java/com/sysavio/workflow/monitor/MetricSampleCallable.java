/*
 * Gathers samples from every MBean on the platform server that matches the Page pattern. Each one
 * is read through an ISample proxy and converted with MetricSample.fromMetricSample. The results
 * are returned in a list, which is empty when no MBean matches. The type is serializable as a
 * DistributedMasterCallable.
 */
package com.sysavio.workflow.monitor;

import com.sysavio.workflow.core.service.thread.DistributedMasterCallable;
import com.sysavio.workflow.monitor.core.ISample;
import com.sysavio.workflow.monitor.core.MetricSample;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Set;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Collects the samples of all page MBeans.
 */
public class MetricSampleCallable implements DistributedMasterCallable<ArrayList<ISample>> {

	private static final long serialVersionUID = 8948790411431016997L;

	@Override
	public ArrayList<ISample> call() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Set<ObjectName> names = server.queryNames(new ObjectName("com.sysavio.watchpoint:type=Page,*"), null);
		ArrayList<ISample> list = new ArrayList<ISample>();
		for (ObjectName name : names) {
			ISample sample = JMX.newMBeanProxy(server, name, ISample.class);
			// Throws InstanceNotFoundException if the MBean was unregistered after the query,
			// which aborts the whole call.
			server.getObjectInstance(name);
			list.add(MetricSample.fromMetricSample(sample));
		}
		return list;
	}
}
