/*
 * Base for workflow task nodes. It reads the duration, task-duration and action settings from the
 * node's XML and keeps a resource group ID. It also wraps jBPM entry and exit with status checks
 * on the token. enter needs a RUNNING token, marks it BUSY and runs the subclass execute. leave
 * needs a BUSY token, logs the time spent at the node, releases the token to RUNNING and takes the
 * transition.
 */
package com.sysavio.workflow.core;

import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.jpdl.xml.JpdlXmlReader;
import org.jbpm.taskmgmt.def.Task;

public abstract class AbstractTaskNode extends TaskNode implements DurationAware, ResourceGroupAware {

	/**
	 * -1 marks "no group" so the field is never null; the getter turns it back into null and the
	 * setter maps null to it.
	 */
	private Long resourceGroupID = DEFAULT_RESOURCE_GROUP_ID;
	private String duration;
	private String taskDuration;

	private static final Long DEFAULT_RESOURCE_GROUP_ID = -1L;
	private static final Logger logger = Logger.getLogger(AbstractTaskNode.class);

	public static final String[] supportedEventTypes = new String[]{
			Event.EVENTTYPE_NODE_ENTER,
			Event.EVENTTYPE_NODE_LEAVE,
			Event.EVENTTYPE_BEFORE_SIGNAL,
			Event.EVENTTYPE_AFTER_SIGNAL
	};

	private static final long serialVersionUID = 36501193930537732L;

	@Override
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	@Override
	public Long getResourceGroupID() {
		if (resourceGroupID.equals(DEFAULT_RESOURCE_GROUP_ID)) {
			return null;
		} else {
			return resourceGroupID;
		}
	}

	@Override
	public void setResourceGroupID(Long resourceGroupID) {
		this.resourceGroupID = (resourceGroupID == null) ? DEFAULT_RESOURCE_GROUP_ID : resourceGroupID;
	}

	@Override
	public String getTaskDuration() {
		return taskDuration;
	}

	@Override
	public void setTaskDuration(String taskDuration) {
		this.taskDuration = taskDuration;
	}

	// constructors /////////////////////////////////////////////////////////////
	public AbstractTaskNode() {
		super();
	}

	public AbstractTaskNode(String name) {
		super(name);
	}

	/////////////////////////////////////////////////////////////////////////////
	// public methods ///////////////////////////////////////////////////////////

	@Override
	public void enter(ExecutionContext executionContext) {
		CustomToken token = (CustomToken) executionContext.getToken();
		token.setNode(this);

		// verify that the process is in a state that allows node being entered
		if (token.getStatus() != ProcessStatus.RUNNING) {
			throw new InvalidProcessStateException(token.toString());
		}

		logger.info(token + " (" + name + ")");

		// set node enter in log statistics
		fireEvent(Event.EVENTTYPE_NODE_ENTER, executionContext);
		// acquire sets BUSY, the exact status that leave checks for, so a node cannot be left
		// before it was entered.
		token.acquire();
		token.setNodeEnter(new Date());

		// clear the transition context member variables
		executionContext.setTransition(null);
		// Transition and source are cleared so execute sees no values from the arriving step;
		// leave sets them again.
		executionContext.setTransitionSource(null);

		execute(executionContext);
	}

	@Override
	public void leave(ExecutionContext executionContext, Transition transition) {
		CustomToken token = (CustomToken) executionContext.getToken();

		// verify that the process is in a state that allows node being left
		if (token.getStatus() != ProcessStatus.BUSY) {
			throw new InvalidProcessStateException(token.toString());
		}

		logger.info(token + " (" + name + ")");
		// The node log written below spans from the enter time stored by enter to now, and
		// CustomToken.addLog sends it on as an event.
		token.setNode(this);

		// update the execution context member variables
		executionContext.setTransition(transition);

		// fire the node-leave event
		fireEvent(Event.EVENTTYPE_NODE_LEAVE, executionContext);

		// add node log statistics
		token.addLog(new NodeLog(this, token.getNodeEnter(), new Date()));

		// update the execution context member variables
		executionContext.setTransitionSource(this);

		// change the status to running
		token.release();

		// release has already put the token back to RUNNING, which the next task node's enter
		// requires: RUNNING, enter, BUSY, leave, RUNNING, take.
		transition.take(executionContext);
	}

	@Override
	public void read(Element nodeElement, JpdlXmlReader jpdlXmlReader) {
		// The action is read before super.read; both attributes stay raw strings and are null when
		// absent.
		action = jpdlXmlReader.readSingleAction(nodeElement);
		setDuration(nodeElement.attributeValue("duration"));
		setTaskDuration(nodeElement.attributeValue("taskDuration"));
		super.read(nodeElement, jpdlXmlReader);
	}

	@Override
	public void addTask(Task task) {
		// Once a task set exists, each further task is dropped with a warning, so the node keeps a
		// single task.
		if (getTasks() != null) {
			logger.warn("Can add exactly one task to this node");
			return;
		}
		super.addTask(task);
	}
}
