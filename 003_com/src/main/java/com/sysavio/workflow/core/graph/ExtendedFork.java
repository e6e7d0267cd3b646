/*
 * Fork node that creates one child token per leaving transition, names each child after its
 * transition plus the current time in milliseconds, then marks the parent forked and starts the
 * children. Every child is built before the parent is forked and logged, and none starts until all
 * exist.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.Fork;

@SuppressWarnings("unchecked")
public class ExtendedFork extends Fork {

	private static final long serialVersionUID = 2146745869571244953L;

	private static final Logger logger = Logger.getLogger(ExtendedFork.class);

	public static final String TOKEN_NAME_SEPARATOR = "|";

	public ExtendedFork() {
		super();
	}

	public ExtendedFork(String name) {
		super(name);
	}

	public void execute(ExecutionContext context) {
		CustomToken token = (CustomToken) context.getToken();
		logger.info(token + " (" + name + ")");

		Collection<CustomToken> childTokens = new ArrayList<CustomToken>();

		for (String transitionName : getLeavingTransitionsMap().keySet()) {
			logger.debug(token + " creating token for transition " + transitionName);
			// For a transition "approve" at millisecond 1234 the child is named "approve|1234";
			// children created in the same millisecond share the suffix but differ by transition
			// name.
			String name = transitionName + TOKEN_NAME_SEPARATOR + System.currentTimeMillis();
			childTokens.add(new CustomToken(token, name));
		}

		token.fork();
		token.addLog(new NodeLog(this, token.getNodeEnter(), new Date()));
		
		for (CustomToken childToken : childTokens) {
			childToken.start();
		}
	}

	@Override
	public Transition addLeavingTransition(Transition leavingTransition) {
		// execute iterates over the transition names, so unnamed transitions are rejected as soon
		// as they are added.
		if (leavingTransition.getName() == null) {
			throw new RuntimeException("Fork (" + name + ") must have named transitions");
		}
		return super.addLeavingTransition(leavingTransition);
	}
	
}
