package com.sysavio.workflow.monitor;

import com.sysavio.workflow.core.service.thread.DistributedCallable;
import com.sysavio.workflow.monitor.core.ISample;
import com.sysavio.workflow.monitor.core.MetricSample;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Gathers sample data from the node MBeans of a template.
 * 
 * <p/> This callable enables cluster members to gather information in parallel.
 */
public class NodeAverageCallable implements DistributedCallable<Map<String, ISample>> {
	private static final long serialVersionUID = 1L;
	/** Stores the MBean name parameter  */
	private String templateFullName;
	
	/**
     * Constructor.
     * @param templateFullName MBean name
     */
	public NodeAverageCallable(String templateFullName) {
		super();
		this.templateFullName = templateFullName;
	}

    /**
     * Iterates over all available MBeans of a given type and returns their metrics.
     * @return mapping of MBean name to metrics
     */
    @Override public Map<String, ISample> call() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// This matches node MBeans whose name starts with the template name and a slash, e.g.
		// "tmpl" matches name=tmpl/encode. Characters that are illegal in an ObjectName make this
		// throw MalformedObjectNameException.
		Set<ObjectName> names = server.queryNames(
				new ObjectName(
						"com.sysavio.watchpoint:type=Node,name="+templateFullName+"/*"),
						null
				);
		Map<String, ISample> retVal = new HashMap<String, ISample>();
		for (ObjectName name : names) {
			ISample sample = JMX.newMBeanProxy(server, name, ISample.class);
			server.getObjectInstance(name);
			// Keys are full ObjectName strings, not bare node names.
			retVal.put(name.toString(), MetricSample.fromMetricSample(sample));
		}
		return retVal ;
	}

    public Object getKey() {return null ;}
}
