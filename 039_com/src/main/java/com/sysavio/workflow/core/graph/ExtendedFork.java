package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.InvalidProcessStateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.Fork;

/**
 * This fork extends the original to allow creation of tokens from
 * an imperative action. Also adds support for named transitions, enforced
 * at design-time. This helps with matching child tokens (inside the fork) 
 * to the corresponding transitions.
 * 
 *
 */
public class ExtendedFork extends Fork implements IUndoableNode {

	private static final long serialVersionUID = 2146745869571244953L;
	
	private static final Logger LOGGER = Logger.getLogger(ExtendedFork.class);
	/**
	 * Splits transition name from timestamp in child token names; leave() cuts at its first
	 * occurrence, so transition names must not contain it.
	 */
	public static final String TOKEN_NAME_SEPARATOR = "|";
	
	public ExtendedFork() {	
	}
	
	public ExtendedFork(String nodeName) {
		super(nodeName);
	}
	
	@Override
	public void execute(ExecutionContext context) {
		CustomToken token = (CustomToken)context.getToken();
		
		// Only a root token may fork; forking from a child token is rejected.
		if (!token.isRoot()) {
			throw new InvalidProcessStateException(token + " cannot spawn children");
		}
		
		LOGGER.info(token + " (" + name + ")");
		
		Collection<CustomToken> childTokens = new ArrayList<CustomToken>();
		
		// for each transition departing
		// create a token and point it to destination node
		for (Iterator iterator = getLeavingTransitions().iterator(); iterator.hasNext();) {
			Transition transition = (Transition) iterator.next();
			// Example: transition "encode" at 1234 ms gives token name "encode|1234".
			String transitionName = transition.getName();
			LOGGER.debug(token + " creating token for transition " + transitionName);
			// name token by the transition it will depart on, 
			// this requires unique naming in design-time
			// token name is built like so $transitionName|$timestamp
			// to avoid name clash after tokens are joined.
			String name = transitionName + TOKEN_NAME_SEPARATOR + System.currentTimeMillis();
			// token will be created, but not started yet, it will remain in NEW state
			// until the fork execution is completed and all the children tokens are
			// connected to the node tree
			childTokens.add(new CustomToken(token, name));
		}

		// end the node log for the parent token i.e. current token
		token.fork();
		
		// create a log for the fork execution
		NodeLog nodeLog = new NodeLog(this, token.getNodeEnter(), new Date());
		// One log for the parent, spanning from when it entered the fork until now.
		token.addLog(nodeLog);

		// start all the children
		for (CustomToken childToken : childTokens) {			
			childToken.start();
		}
	}

	@Override
	public void leave(ExecutionContext context) {		
		// parse transition name out of token name,
		// token name is like so $transitionName|$timestamp
		String name = context.getToken().getName();		
		// Keeps everything before the first separator, e.g. "encode|1234" gives "encode"; a name
		// without a separator makes indexOf return -1 and substring throws.
		String transitionName = name.substring(0, name.indexOf(TOKEN_NAME_SEPARATOR));
		
		Transition transition = null;
		
		// find leaving transition that matches token name
		for (Object o : leavingTransitions) {
			Transition t = (Transition)o;
			if (transitionName.equals(t.getName())) {
				transition = t;
				break;
			}
		}
		
		// If no leaving transition matched, transition is still null when passed on.
		super.leave(context, transition);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.jbpm.graph.node.Fork#addLeavingTransition(org.jbpm.graph.def.Transition)
	 */
	@Override
	public Transition addLeavingTransition(Transition leavingTransition) {		
		// Unnamed transitions are refused when added, because leave() pairs child tokens with
		// transitions by name.
		if (leavingTransition.getName() == null)
			throw new RuntimeException("Fork (" + name + ") must have named transitions");
		
		return super.addLeavingTransition(leavingTransition);
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.core.graph.IUndoableNode#undo(org.jbpm.graph.exe.ExecutionContext)
	 */
	@Override
	public void undo(ExecutionContext context) {
		
	}

	/* (non-Javadoc)
	 * @see com.sysavio.workflow.core.graph.IUndoableNode#canUndo()
	 */
	@Override
	public boolean canUndo() {
		return true;
	}
}
