package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.graph.exe.Transitions;

import org.apache.log4j.Logger;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.Join;

/**
 * Extension of the jBPM join node class, overrides leaving transition method
 * in order to use design-time created transitions if possible, instead of using
 * those stored in database.
 * 
 *
 */
public class ExtendedJoin extends Join implements IUndoableNode {

	private static final long serialVersionUID = -4826050274365250180L;

	private static final Logger LOGGER = Logger.getLogger(ExtendedJoin.class);
	
	/* (non-Javadoc)
	 * @see org.jbpm.graph.node.Node#getDefaultLeavingTransition()
	 */
	@Override
	public Transition getDefaultLeavingTransition() {
		// A design-time transition is preferred; the jBPM default is used only when none can be
		// built.
		Transition leaving = Transitions.createDefaultLeavingTransition(this);
		
		if (leaving != null)
			return leaving;
		else
			return super.getDefaultLeavingTransition();
	}
	
	/* (non-Javadoc)
	 * @see org.jbpm.graph.node.Join#execute(org.jbpm.graph.exe.ExecutionContext)
	 */
	@Override
	public void execute(ExecutionContext context) {
		// Assumes the arriving token has a parent, since getParent() is used without a check.
		CustomToken token = (CustomToken)context.getToken();
		
		LOGGER.info(token + " (" + name + ")");
		
		// join the current token into the parent
		// end the token
		token.end();
		
		// give control to a class that 
		// decides how/when to join the token into the parent
		token.getParent().join(token);		
	}
	
	/* (non-Javadoc)
	 * @see org.jbpm.graph.node.Join#leave(org.jbpm.graph.exe.ExecutionContext)
	 */
	@Override
	public void leave(ExecutionContext executionContext) {
		LOGGER.info(executionContext.getToken() + " (" + name + ")");
		super.leave(executionContext);
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.core.graph.IUndoableNode#undo(org.jbpm.graph.exe.ExecutionContext)
	 */
	@Override
	public void undo(ExecutionContext context) {
		// Delegates to the action handler configured under jbpm.token.undo.command.
		CustomToken token = (CustomToken)context.getToken();
		LOGGER.info(token + " (" + name + ")");

		ActionHandler handler = 
			(ActionHandler)JbpmConfiguration.Configs.getObject("jbpm.token.undo.command");
		
		// Exceptions from the handler are logged and rethrown as unchecked exceptions; Errors
		// still propagate.
		try {
			handler.execute(context);
		} catch (Exception e) {
			LOGGER.error("undo failed: " + token + " (" + name + ")", e);
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.core.graph.IUndoableNode#canUndo()
	 */
	@Override
	public boolean canUndo() {
		return true;
	}

}
