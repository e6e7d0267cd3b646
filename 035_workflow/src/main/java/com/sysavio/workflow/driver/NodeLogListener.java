/*
 * Collects per-node execution durations from process log events. receive() accepts only a
 * ProcessLogEvent carrying a NodeLog, names the node by its template's full name plus the node
 * name, and adds the log's duration to that name's MetricSample. Samples are created on first
 * sight, kept in a concurrent map and registered as JMX MBeans. getMetricSamples returns a
 * read-only live view of them.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.event.ProcessLogEvent;
import com.sysavio.workflow.monitor.core.MetricSample;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.ObjectName;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.log.NodeLog;

/**
 * Node Execution Monitor (latency)
 *
 */
public class NodeLogListener implements IColleague {

	/**
	 * The sample name is appended to form the ObjectName; if the result is not a valid ObjectName,
	 * registration fails and is silently skipped.
	 */
	private static final String MBEAN_NAME_PREFIX = "com.sysavio.watchpoint:type=Node,name=";

	private ConcurrentMap<String, MetricSample> samples = new ConcurrentHashMap<>();

	@Override
	public String getColleagueName() {
		return "nodelog-listener";
	}

	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.LOW;
	}

	/**
	 * @return Collection of all metrics collected
	 */
	public Collection<MetricSample> getMetricSamples() {
		return Collections.unmodifiableCollection(samples.values());
	}

	@Override
	public void receive(WorkflowEvent event) {

		if (!handleEvent(event)) {
			return;
		}

		// handleEvent has already checked both types, so the casts in getNodeLog hold here.
		NodeLog l = getNodeLog(event);

		String name = getQualifiedName(l.getNode());
		MetricSample sample = getSample(name);
		sample.add(l.getDuration());

	}

	protected MetricSample getSample(String name) {
		// A new sample is built on every call, but putIfAbsent keeps the first one stored. If two
		// threads race, only the stored instance is registered and the other is dropped.
		MetricSample ms = new MetricSample(name);
		MetricSample sample = samples.putIfAbsent(name, ms);
		if (null == sample) {
			sample = ms;
			registerMBean(sample);
		}
		return sample;
	}

	/**
	 * @param node
	 * @return Fully qualified name of the node within its template
	 */
	protected String getQualifiedName(Node node) {
		// For example, template full name "billing" and node "approve" give "billing/approve".
		return ((WorkflowTemplate) node.getProcessDefinition()).getFullName() + "/" + node.getName();
	}

	/**
	 * Called when first encounter Node metric
	 *
	 * @param sample
	 */
	protected void registerMBean(MetricSample sample) {
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(sample,
				new ObjectName(MBEAN_NAME_PREFIX + sample.getName()));
		} catch (Exception e) {
			// the metric is still collected, only not exposed through JMX
		}
	}

	/**
	 * @param event
	 * @return NodeLog from Node event
	 */
	protected NodeLog getNodeLog(EventObject event) {
		ProcessLogEvent e = (ProcessLogEvent) event;
		return (NodeLog) e.getLog();
	}

	protected boolean handleEvent(EventObject event) {

		if (!(event instanceof ProcessLogEvent)) {
			return false;
		}

		ProcessLogEvent e = ProcessLogEvent.class.cast(event);

		// Other log types pass the first check but are ignored here.
		if (!(e.getLog() instanceof NodeLog)) {
			return false;
		}

		return true;
	}

}
