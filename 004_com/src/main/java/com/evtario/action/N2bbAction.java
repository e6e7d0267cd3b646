package com.evtario.action;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;

/**
 * Base Action holding a shared logger for action classes.
 */
public class N2bbAction extends Action
{
	/**
	 * Instance field, but every subclass logs under the N2bbAction category.
	 */
	protected Logger n2bbLog = Logger.getLogger(N2bbAction.class);
}
