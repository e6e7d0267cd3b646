package com.sysavio.workflow.core.graph;

import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.instantiation.Delegation;

/**
 * Fails the token where exception occurred, i.e. workflow state is show as
 * "Failed" for the corresponding token.
 *
 */
public class DefaultExceptionHandler extends ExceptionHandler {

	private static final String COMMAND_CLASS = "com.sysavio.workflow.core.graph.command.FailToken";
	private static final long serialVersionUID = -745724592697940523L;

	/**
	 * Each handler carries exactly one action delegating to FailToken, so any exception it catches
	 * fails the token.
	 */
	public DefaultExceptionHandler () {
		addAction(new Action(new Delegation(COMMAND_CLASS)));
	}


}
