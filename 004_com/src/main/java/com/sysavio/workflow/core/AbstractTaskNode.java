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

/**
 * Base class for all task nodes.
 * 
 */
public abstract class AbstractTaskNode extends TaskNode implements DurationAware, ResourceGroupAware
{	
	/**
	 * -1 means no resource group. The setter stores null as -1 and the getter returns -1 as null.
	 */
	private Long resourceGroupID = DEFAULT_RESOURCE_GROUP_ID;
		
	private String duration;
	
	private String taskDuration;
	
	private static final Long DEFAULT_RESOURCE_GROUP_ID = -1L;
	
	private static final Logger logger = Logger.getLogger(AbstractTaskNode.class);
	
	//This is an explicit list of event types that the custom process definition responds to.
	public static final String[] supportedEventTypes = 
		new String[] {"node-enter", "node-leave", "before-signal", "after-signal"};

	private static final long serialVersionUID = 36501193930537732L;
			
	/**
	 * Create a new AbstractTaskNode.
	 */
	public AbstractTaskNode() {}

	/**
	 * Create a new AbstractTaskNode.
	 */
	public AbstractTaskNode(String name)
	{
		super(name);
	}
	
	/**
	 * Get the duration of the task node.
	 */
	public String getDuration()
	{
		return duration;
	}

	/**
	 * Set the duration of the task node.
	 */
	public void setDuration(String duration) 
	{
		this.duration = duration;
	}
	
	/**
	 * Get the resourceGroupID associated with this task node
	 */
	public Long getResourceGroupID()
	{
		// An explicit -1 from a caller also reads back as null.
		if(resourceGroupID.equals(DEFAULT_RESOURCE_GROUP_ID))
			return null;
		
		return resourceGroupID;
	}

	/**
	 * Set the resourceGroupID associated with this task node
	 */
	public void setResourceGroupID(Long resourceGroupID) 
	{
		this.resourceGroupID = (resourceGroupID == null ? DEFAULT_RESOURCE_GROUP_ID : resourceGroupID);
	}
	
	public String getTaskDuration() {
		return taskDuration;
	}

	public void setTaskDuration(String taskDuration) {
		this.taskDuration = taskDuration;
	}
	
	@Override
	public void enter(ExecutionContext executionContext) 
	{
		// Tokens must be CustomToken, or the cast throws. The node is set before the state check.
		CustomToken token = (CustomToken)executionContext.getToken();
		token.setNode(this);
		
		// Only a RUNNING token may enter.
		if (token.getStatus() != ProcessStatus.RUNNING)
			throw new InvalidProcessStateException(token.toString());
		
		logger.info(token + " (" + name + ")");

		// Node-enter actions run before the token is acquired and before the entry time is
		// stamped.
		fireEvent(Event.EVENTTYPE_NODE_ENTER, executionContext);

		token.acquire();

		token.setNodeEnter(new Date());
		 
		// Clears the arriving transition, so execute does not see the previous hop.
		executionContext.setTransition(null);
		executionContext.setTransitionSource(null);
	
		execute(executionContext);
	}

	@Override
	public void leave(ExecutionContext executionContext, Transition transition) 
	{
		CustomToken token = (CustomToken)executionContext.getToken();

		// Only a BUSY token may leave.
		if (token.getStatus() != ProcessStatus.BUSY)
			throw new InvalidProcessStateException(token.toString());

		logger.info(token + " (" + name + ")");
    
		token.setNode(this);
		
		// The transition is set before node-leave fires, so leave actions can read it.
		executionContext.setTransition(transition);

		fireEvent(Event.EVENTTYPE_NODE_LEAVE, executionContext);  

		// Time in this node runs from the entry time stamped in enter.
		token.addLog(new NodeLog(this, token.getNodeEnter(), new Date()));

		executionContext.setTransitionSource(this);
		
		// Must come before take, because take enters the next node, and its enter rejects any
		// token that is not RUNNING.
		token.release();

		transition.take(executionContext);
	}
	
	/**
	 * Parse the node
	 */
	@Override
	public void read(Element nodeElement, JpdlXmlReader jpdlXmlReader) 
	{
		// Reads the 'action' sub-element     
		action = jpdlXmlReader.readSingleAction(nodeElement);
		
		// Both values are kept as raw strings; a missing attribute gives null.
		setDuration( nodeElement.attributeValue("duration") );

		setTaskDuration( nodeElement.attributeValue("taskDuration") );

		// Read tasks + timers. 
		super.read(nodeElement, jpdlXmlReader);
	}
	
	/**
	 * Ensures only one task definition is kept for this node.
	 */
	@Override
	public void addTask(Task task)
	{
		// Once any task set exists, later tasks are dropped with a warning, so only the first task
		// is kept.
		if ( this.getTasks() != null )
		{
			logger.warn("Can add exactly one task to this node");
			return;
		}
		
		super.addTask(task);
	}
	
}
