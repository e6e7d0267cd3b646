package com.sysavio.workflow.core;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * The class which represents a task node in the workflow job.
 * 
 */
public class AutomaticTaskNode extends AbstractTaskNode
{
	private static final long serialVersionUID = 4614455101092538306L;
	
	private static final Logger logger = Logger.getLogger(AutomaticTaskNode.class);
	
	/**
	 * Create a new TaskNode.
	 */
	public AutomaticTaskNode() {}

	/**
	 * Create a new TaskNode.
	 */
	public AutomaticTaskNode(String name) 
	{
		super(name);
	}
	
	/**
	 * When we hit an automatic task node in the process definition, just execute the task logic and move to the next node
	 */
	@Override
	public void execute(ExecutionContext executionContext) 
	{		
		CustomToken token = (CustomToken)executionContext.getToken();
		
		WorkflowProcess process = (WorkflowProcess)token.getProcessInstance();
		
		logger.info(token + " (" + name + ")");
		
		if (action != null) 
		{
			try 
			{
				// Execute any action associated with this node.
				
				if (action.getActionDelegation() != null)
				{
					// A new handler is built on every execution.
					ActionDelegation delegation = new ActionDelegation(action.getActionDelegation());
					
					ActionHandler handler = (ActionHandler)delegation.instantiate();
					
					if (handler == null)
						throw new RuntimeException(token + ", cannot instantiate action");
					
					// The handler is held on the token only while it runs; finally clears it on
					// every path.
					token.setActionHandler(handler);
					
					handler.execute(executionContext);
				}
				else
				{
					action.execute(executionContext);					
				}
			} 
			catch (Throwable t) 
			{
				// Let the template decide on error, if it defines an error action.
				// Otherwise the token fails.
				try
				{
					// DelegationException means the template defines no handler for t; the token
					// then fails.
					raiseException(t, executionContext);
				}
				catch(DelegationException ex)
				{
					logger.warn(token + ", no exception handler defined for template - " + process.getProcessDefinition().getName());
					
					token.fail();
				}			
			}
			finally
			{
				token.setActionHandler(null);
			}
		}
		
		// A failed token stays in this node. Otherwise the default transition is taken, even when
		// there is no action.
		if(token.getStatus() != ProcessStatus.ERROR)
			super.leave(executionContext);
	}
}
