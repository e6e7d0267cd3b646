package com.sysavio.workflow.web.actions;

import org.apache.struts.actions.DispatchAction;

/**
 * Business-object-specific Action classes extend this one.
 */
public class BaseDispatchAction extends DispatchAction {

	/**
	 * default ctor.
	 */
	public BaseDispatchAction() {
		// Only delegates; all dispatch behaviour comes from DispatchAction.
		super();
	}
}
