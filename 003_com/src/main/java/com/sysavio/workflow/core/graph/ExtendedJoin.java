/*
 * Join node in which each arriving child token ends itself, and the parent token continues only
 * when the inherited mustParentBeReactivated check allows it.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.Join;

@SuppressWarnings("unchecked")
public class ExtendedJoin extends Join {
	
	private static final long serialVersionUID = -4826050274365250180L;
	
	private static final Logger logger = Logger.getLogger(ExtendedJoin.class);

	@Override
	public void execute(ExecutionContext context) {

		CustomToken token = (CustomToken) context.getToken();
		logger.info(token + " (" + name + ")");
		token.end();

		Token parentToken = token.getParent();
		
		// Expects the token to have a parent, as a token created by a fork does; a token without
		// one fails here.
		boolean reactivateParent = mustParentBeReactivated(parentToken, parentToken.getChildren().keySet().iterator());

		if (reactivateParent) {
			leave(new ExecutionContext(parentToken));
		}
	}

	@Override
	public void leave(ExecutionContext executionContext) {
		CustomToken token = (CustomToken) executionContext.getToken();
		// The token must be a CustomToken, because it is cast and marked joined before the
		// inherited leave runs.
		token.join();
		logger.info(token + " (" + name + ")");
		super.leave(executionContext);
	}

}
