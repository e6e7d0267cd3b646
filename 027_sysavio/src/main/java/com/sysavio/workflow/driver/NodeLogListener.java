/*
 * Collects per-node durations from process log events into MetricSample objects, one per template
 * and node name, and exposes each one as a platform MBean. receive hands each ProcessLogEvent to a
 * scheduler started in the constructor, so the work runs off the caller's thread. handleEvent
 * keeps only NodeLog entries and adds each duration to that node's sample.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.event.ProcessLogEvent;
import com.sysavio.workflow.monitor.core.MetricSample;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.log.NodeLog;

/**
 * This listener tracks node log events and aggregates them, and logs metrics
 * into MBeans
 * for monitoring purposes.
 * 
 */
public class NodeLogListener implements IColleague {

	private static final Logger LOGGER = Logger.getLogger(NodeLogListener.class);

	private static final String MBEAN_NAME_PREFIX = "com.sysavio.watchpoint:type=Node,name=";

	private String colleagueName = "nodelog-listener";

	/**
	 * Keyed by qualified node name. Entries are added but never removed, so the map grows with the
	 * number of distinct nodes seen.
	 */
	private ConcurrentMap<String, MetricSample> samples = new ConcurrentHashMap<String, MetricSample>();

	private ISchedulerService<Void> scheduler = new Scheduler(colleagueName + "-scheduler", 1, 1, true);

	public NodeLogListener() {
		scheduler.start();
	}

	@Override
	public String getColleagueName() {
		return colleagueName;
	}

	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.LOW;
	}

	public Collection<MetricSample> getMetricSamples() {
		// A read-only live view: callers cannot change it, but they do see samples added later.
		return Collections.unmodifiableCollection(samples.values());
	}

	@Override
	public void receive(final WorkflowEvent event) {
		if (event instanceof ProcessLogEvent) {
			// Handle this in single thread
			scheduler.schedule(() -> {
				try {
					handleEvent(ProcessLogEvent.class.cast(event));
				} catch (Exception e) {
					// Errors are logged, the message at error level and the stack trace at debug
					// level, and are not rethrown from the task.
					LOGGER.error("Faile to handle event:" + event + " , e:" + e.getMessage());
					LOGGER.debug("Faile to handle event:" + event, e);
				}
				return null;
			});
		}
	}

	public void handleEvent(ProcessLogEvent event) {
		if (event.getLog() instanceof NodeLog) {
			NodeLog l = getNodeLog(event);
			MetricSample sample = getSample(getQualifiedName(l.getNode()));
			sample.add(l.getDuration());
		}
	}

	/**
	 * putIfAbsent lets only one sample win per name, even when two threads race. For two events on
	 * Order/Validate, the first stores and registers its sample; the second gets that sample back,
	 * and its own new sample is discarded unregistered.
	 */
	protected MetricSample getSample(String name) {
		MetricSample ms = new MetricSample(name);
		MetricSample sample = samples.putIfAbsent(name, ms);
		if (sample == null) {
			sample = ms;
			registerMBean(sample);
		}
		return sample;
	}

	protected String getQualifiedName(Node node) {
		// Casts the node's process definition to WorkflowTemplate; if getFullName returns Order
		// and the node is Validate, the result is Order/Validate.
		return ((WorkflowTemplate) node.getProcessDefinition()).getFullName() + "/" + node.getName();
	}

	protected void registerMBean(MetricSample sample) {
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(sample,
					new ObjectName(MBEAN_NAME_PREFIX + sample.getName()));
		} catch (Exception e) {
		}
	}

	protected NodeLog getNodeLog(EventObject event) {
		ProcessLogEvent e = (ProcessLogEvent) event;
		return (NodeLog) e.getLog();
	}

}
