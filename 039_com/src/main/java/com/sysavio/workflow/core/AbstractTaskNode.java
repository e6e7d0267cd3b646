package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.exe.Transitions;

import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.jpdl.xml.JpdlXmlReader;

/**
 * Base task class for human tasks and internal jPDL tasks.
 */
public abstract class AbstractTaskNode extends TaskNode implements ResourceGroupAware
{
  private Long resourceGroupID = DEFAULT_RESOURCE_GROUP_ID; // Must never be null. Use DEFAULT_RESOURCE_GROUP_ID if no group
  private static final Long DEFAULT_RESOURCE_GROUP_ID = -1L;
  private static final Logger LOGGER = Logger.getLogger(AbstractTaskNode.class);
  private static final long serialVersionUID = 36501193930537732L;
  public AbstractTaskNode()
  {
    super();
  }

  public AbstractTaskNode(String name)
  {
    super(name);
  }

  @Override
  public Long getResourceGroupID()
  {
    // -1 is the stored form of "no group"; callers see null instead of the sentinel.
    if (this.resourceGroupID.equals(DEFAULT_RESOURCE_GROUP_ID))
    {
      return null;
    }
    else
    {
      return this.resourceGroupID;
    }
  }

  @Override
  public void setResourceGroupID(Long resourceGroupID)
  {
    // Null is stored as the -1 sentinel, so resourceGroupID is never null and the equals call in
    // the getter cannot throw.
    this.resourceGroupID = resourceGroupID == null ? DEFAULT_RESOURCE_GROUP_ID : resourceGroupID;
  }
  
  /**
   * Get the default leaving transition for the node. Falls back to the
   * superclass default if no custom leaving transition is created.
   */
  @Override
  public Transition getDefaultLeavingTransition()
  {
    // When Transitions gives null, the TaskNode default is used.
    Transition transition = Transitions.createDefaultLeavingTransition(this);
    return (transition != null) ? transition : super.getDefaultLeavingTransition();
  }
  
  /**
   * Enters the initial task for this node and fires the "node-enter" event.
   * We override the behavior of the base class by -
   * 1. Validating the current state of the token.
   * 2. Setting the token node field.
   * 
   * @param executionContext The ExecutionContext.
   */
  @Override
  public void enter(ExecutionContext executionContext)
  {
    CustomToken token = (CustomToken)executionContext.getToken();
    // Only a RUNNING token may enter, while leave() accepts only a BUSY one.
    token.setNode(this);
    if (token.getStatus() != ProcessStatus.RUNNING)
    {
      throw new InvalidProcessStateException(token.toString());
    }
    LOGGER.info("[Process] " + token +  " (" + this.name + ")");
    
    // node-enter fires before the token is acquired, so enter-event actions run while the token is
    // still in the state checked above.
    fireEvent(Event.EVENTTYPE_NODE_ENTER,executionContext);
    
    // Acquire the process token and record the node entry time
    token.acquire();
    token.setNodeEnter(new Date());
    
    // Clearing the transition and its source keeps the previous node's leaving transition from
    // being seen by this node's actions.
    executionContext.setTransition(null);
    executionContext.setTransitionSource(null);
    
    // Process next task
    execute(executionContext);
  }

  /**
   * Leave the task node.
   * 
   * @param executionContext ExecutionContext containing the token and the process instance
   * @param transition Transition to leave on
   */
  @Override
  public void leave(ExecutionContext executionContext, Transition transition)
  {
    CustomToken token = (CustomToken)executionContext.getToken();
    if (token.getStatus() != ProcessStatus.BUSY)
    {
      throw new InvalidProcessStateException(token.toString());
    }
    LOGGER.info("[Process] " + token +  " (" + this.name + ")");
    token.setNode(this);
    // The transition is set before node-leave fires so leave-event actions can see which way the
    // token goes.
    executionContext.setTransition(transition);
    
    fireEvent(Event.EVENTTYPE_NODE_LEAVE, executionContext);
    
    // Token is released and recorded in the activity node log
    token.addLog(new NodeLog(this, token.getNodeEnter(), new Date())); 
    // The source is set and the token released before take(), because the next node's enter()
    // rejects any token that is not RUNNING; that node's node-enter actions still see this node as
    // source before enter() clears it.
    executionContext.setTransitionSource(this);
    token.release();

    transition.take(executionContext);    
  }
  
  /**
   * Reads the node definition from a JPDL XML reader.
   *
   * @param nodeElement The dom4j element in the JPDL XML file that represents this node
   * @param jpdlXmlReader  The reader containing the parsing context.
   */
  @Override
  public void read(Element nodeElement, JpdlXmlReader jpdlXmlReader)
  {
    // Only single action allowed
    this.action = jpdlXmlReader.readSingleAction(nodeElement);
    super.read(nodeElement, jpdlXmlReader);
  }
}
